/* Stand-in for the platform's StatsManager: keeps the registered reporters and logs their reports, with their KPIs, periodically (written from its callers). */
package com.evvirex.system.common.stat;

import com.evvirex.system.kpi.measurements.KpiMeasurement;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsManager implements StatsReporterRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(StatsManager.class);

    private final ConcurrentMap<IStatsReporter, ScheduledFuture<?>> reporters = new ConcurrentHashMap<IStatsReporter, ScheduledFuture<?>>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "StatsManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Registering a reporter again replaces its earlier schedule.
     */
    @Override
    public void registerReporter(final IStatsReporter statsReporter, long reportPeriod, TimeUnit timeUnit, final Logger logger) {
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                logReport(statsReporter, logger);
            }
        }, reportPeriod, reportPeriod, timeUnit);
        ScheduledFuture<?> previous = reporters.put(statsReporter, future);
        if (previous != null) {
            previous.cancel(false);
        }
        LOG.debug("registered reporter {} every {} {}", statsReporter, reportPeriod, timeUnit);
    }

    @Override
    public boolean unRegisterReporter(IStatsReporter statsReporter) {
        ScheduledFuture<?> future = reporters.remove(statsReporter);
        if (future == null) {
            return false;
        }
        future.cancel(false);
        return true;
    }

    private void logReport(IStatsReporter statsReporter, Logger logger) {
        try {
            StatsReport report = statsReporter.report();
            if (report == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("================").append(report.getReportHeadline()).append("================\n")
              .append(report.getReport()).append('\n');
            for (KpiMeasurement kpi : report.getKpiMeasurements()) {
                sb.append(kpi).append('\n');
            }
            logger.info(sb.toString());
        } catch (Exception e) {
            logger.error("failed to produce statistics report of " + statsReporter, e);
        }
    }
}
