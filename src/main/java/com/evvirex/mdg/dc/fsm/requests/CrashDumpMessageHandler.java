/*
 * Validates an incoming crash dump message and, if it has both a crash key and dump bytes, hands
 * it to the injected crash dump manager for storage. It returns null rather than a State, and no
 * validation or storage error escapes from it.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.CrashDumpMessage;
import com.evvirex.mdg.webapp.CrashDumpManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class CrashDumpMessageHandler implements DataCollectorRequestHandler<CrashDumpMessage> {

    private static Logger LOG = LoggerFactory.getLogger(CrashDumpMessageHandler.class);

    /**
     * Injected through the required setter; handle uses it only for messages that pass validation.
     */
    private CrashDumpManager mobileCrashDumpManager;

    @Required
    public void setMobileCrashDumpManager(CrashDumpManager mobileCrashDumpManager) {
        this.mobileCrashDumpManager = mobileCrashDumpManager;
    }

    @Override
    public State handle(DataCollectorContext context, CrashDumpMessage message) {
        LOG.trace("Enter handle():: {} ", context);

        // Any exception from validation or storage is logged with the message and then swallowed,
        // so the caller gets the same null result as on success.
        try {
            boolean isValidCrashMessage = isValidCrashMessage(context.getKey(), message);
            if (isValidCrashMessage) {
                mobileCrashDumpManager.storeCrashDump(message);
            }
        } catch (Exception e) {
            LOG.error("failed to store CrashDump:" + message, e);
        }
        LOG.trace("Exit handle()::");
        return null;
    }

    private boolean isValidCrashMessage(DataCollectorKey key, CrashDumpMessage message) {
        // StringUtils.isEmpty treats both null and "" as missing. The key is checked first, so the
        // second log line below can print a key that is known to be present.
        if (StringUtils.isEmpty(message.getCrashKey())) {
            LOG.error("received an invalid CrashDumpMessage from dc [{}], crash key is null", key);
            return false;
        }

        if (ArrayUtils.isEmpty(message.getCrashDump())) {
            LOG.error("received an invalid CrashDumpMessage from dc [{}] crash dump is empty crash key={}", key, message.getCrashKey());
            return false;
        }

        return true;
    }

}
