/* Stand-in for the platform's StatsReporterRegistry: where components register their periodic statistics reporters (written from its callers). */
package com.evvirex.system.common.stat;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public interface StatsReporterRegistry {

    /**
     * Asks the reporter for a report once every period and writes it to the given logger.
     */
    void registerReporter(IStatsReporter statsReporter, long reportPeriod, TimeUnit timeUnit, Logger logger);

    /**
     * Returns false if the reporter was not registered.
     */
    boolean unRegisterReporter(IStatsReporter statsReporter);
}
