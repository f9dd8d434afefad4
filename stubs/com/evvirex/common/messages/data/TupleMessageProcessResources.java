/* Stand-in for the platform's TupleMessageProcessResources: one process's resource measurements in an ARC measurement set, by ArcProcessResourcesMeasurementType name (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TupleMessageProcessResources implements Serializable {
    private static final long serialVersionUID = 1L;

    public String processName;
    private Map<String, Float> measurements = new HashMap<>();

    public Map<String, Float> getMeasurements() {
        return measurements;
    }
}
