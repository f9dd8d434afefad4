/*
 * Buffers tuples from incoming messages until a publisher drains them. add stamps each tuple with
 * its account, and can encrypt its private contextual values before appending it. remove hands
 * over the whole buffer at once. Both methods synchronize on the repository, so a drain never
 * splits an add.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.system.common.PrivacyUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TupleDataRepository {
    private static Logger LOG = LoggerFactory.getLogger(TupleDataRepository.class);
    private List<TupleMessageTuple> tuples = new ArrayList<>();
    private PrivacyUtil privacyUtil;

    public TupleDataRepository(PrivacyUtil privacyUtil) {
        this.privacyUtil = privacyUtil;
    }

    /**
     * Changes the incoming tuple objects in place, then returns the total buffered since the last
     * remove. For example, 300 buffered plus 50 incoming returns 350.
     */
    public synchronized int add(List<TupleMessageTuple> incomingTuples , boolean shouldEncryptCtx , int accountId) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter add():: num of incomingTuples[{}] " , incomingTuples.size());
        }
        for (TupleMessageTuple tuple : incomingTuples) {
            tuple.setAccountId(accountId);
            if (shouldEncryptCtx) {
                for (TupleMessageContextualAttributeData ctxData : tuple.getContextuals()) {
                    if (privacyUtil.isPrivateAttribute(ctxData.getAttributeId())) {
                        // Assumes that every private contextual value is a String; any other type
                        // fails the cast.
                        ctxData.setValue(privacyUtil.encryptValue(ctxData.getAttributeId(), (String) ctxData.getValue()));
                    }
                }
            }
        }
        tuples.addAll(incomingTuples);
        return tuples.size();
    }

    /**
     * Swaps in a new list instead of copying, so the caller gets the buffered tuples for itself,
     * and later adds go into the new list.
     */
    public synchronized List<TupleMessageTuple> remove() {
        List<TupleMessageTuple> copy = tuples;
        tuples = new ArrayList<>();
        return copy;
    }

}
