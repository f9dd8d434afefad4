/* Stand-in for the platform's IStatsReporter: a source of periodic statistics reports (written from its callers). */
package com.evvirex.system.common.stat;

public interface IStatsReporter {

    /**
     * Returns null when there is nothing to report.
     */
    StatsReport report();
}
