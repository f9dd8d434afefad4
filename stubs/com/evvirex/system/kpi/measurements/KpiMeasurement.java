/* Stand-in for the platform's KpiMeasurement: one KPI value taken at a point in time (written from its callers). */
package com.evvirex.system.kpi.measurements;

import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;

public class KpiMeasurement {

    private final long timestamp;
    private final KpiModule module;
    private final String key;
    private final KpiType type;
    private final float value;

    public KpiMeasurement(long timestamp, KpiModule module, String key, KpiType type, float value) {
        this.timestamp = timestamp;
        this.module = module;
        this.key = key;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "KPI " + module + "/" + type + "[" + key + "]=" + value + " @" + timestamp;
    }
}
