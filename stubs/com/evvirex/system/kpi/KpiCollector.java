/* Stand-in for the platform's KpiCollector: takes KPIs to be measured periodically (written from its callers). */
package com.evvirex.system.kpi;

import com.evvirex.system.kpi.values.NumericKpi;

import java.util.concurrent.TimeUnit;

public interface KpiCollector {

    /**
     * Measures the KPI once every period and returns it, so it can be registered where it is
     * created.
     */
    <K extends NumericKpi> K register(long period, TimeUnit unit, K kpi);
}
