/* Stand-in for the platform's UtilizationKpi: the share, in percent, of a period that a pool of threads spent busy (written from its callers). */
package com.evvirex.system.kpi.values;

import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;

public class UtilizationKpi extends NumericKpi {

    private final int threads;

    public UtilizationKpi(KpiModule module, KpiType type, String key, int threads) {
        super(module, type, key);
        this.threads = threads;
    }

    /**
     * Recorded values are busy milliseconds. For example 150000 busy ms over a 5-minute period
     * with 2 threads gives 25%.
     */
    @Override
    protected float valueOf(long busyMillis, long periodMillis) {
        if (threads <= 0 || periodMillis <= 0) {
            return 0;
        }
        return 100f * busyMillis / ((float) periodMillis * threads);
    }
}
