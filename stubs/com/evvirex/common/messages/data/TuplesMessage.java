/* Stand-in for the platform's TuplesMessage: the tuples published to the raw-data queue at one timestamp (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.List;

public class TuplesMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;
    private List<TupleMessageTuple> tuples;

    private TuplesMessage() {
    }

    public TuplesMessage(long timestamp, List<TupleMessageTuple> tuples) {
        this.timestamp = timestamp;
        this.tuples = tuples;
    }

    public List<TupleMessageTuple> getTuples() {
        return tuples;
    }
}
