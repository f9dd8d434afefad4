/*
 * StatsManager subclass whose registerReporter overloads do nothing, so reporters passed to them
 * are never scheduled from here.
 */
package com.evvirex.mdg.jda.probe;

import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class StatsManagerStubForMobileDaProbe extends StatsManager {
    public void registerReporter(IStatsReporter statsReporter, long reportPeriod, TimeUnit timeUnit) {

    }

    @Override
    public void registerReporter(IStatsReporter statsReporter, long reportPeriod, TimeUnit timeUnit, Logger logger) {

    }

    /**
     * Reports success even for a reporter that was never registered.
     */
    @Override
    public boolean unRegisterReporter(IStatsReporter statsReporter) {
        return true;
    }
}
