/* Stand-in for the platform's NumericKpi: sums the values recorded during each collection period (written from its callers). */
package com.evvirex.system.kpi.values;

import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.measurements.KpiMeasurement;

import java.util.concurrent.atomic.AtomicLong;

public class NumericKpi {

    private final KpiModule module;
    private final KpiType type;
    private final String key;
    private final AtomicLong total = new AtomicLong();

    public NumericKpi(KpiModule module, KpiType type, String key) {
        this.module = module;
        this.type = type;
        this.key = key;
    }

    public void record(long value) {
        total.addAndGet(value);
    }

    /**
     * Measures the period that just ended and starts the next one from zero.
     */
    public KpiMeasurement measure(long timestamp, long periodMillis) {
        return new KpiMeasurement(timestamp, module, key, type, valueOf(total.getAndSet(0), periodMillis));
    }

    /**
     * The value of a period is the sum of what was recorded in it.
     */
    protected float valueOf(long periodTotal, long periodMillis) {
        return periodTotal;
    }

    @Override
    public String toString() {
        return module + "/" + type + "[" + key + "]";
    }
}
