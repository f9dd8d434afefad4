/* Stand-in for the platform's KpiModule: the modules KPIs are reported for (written from its callers). */
package com.evvirex.system.kpi;

public enum KpiModule {
    EPM,
    EPM_DA,
    MOBILE_GATEWAY
}
