/* Stand-in for the platform's ArcTupleMessage: the JSON body of an agent's ARC tuple message (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArcTupleMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<TupleMessageTuple> tuples = new ArrayList<>();

    public List<TupleMessageTuple> getTuples() {
        return tuples;
    }
}
