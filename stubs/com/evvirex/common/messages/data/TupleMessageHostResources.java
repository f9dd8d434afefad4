/* Stand-in for the platform's TupleMessageHostResources: host resource measurements of an ARC measurement set, by ArcHostResourcesMeasurementType name (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TupleMessageHostResources implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Float> measurements = new HashMap<>();

    public Map<String, Float> getMeasurements() {
        return measurements;
    }
}
