/* Stand-in for the platform's KpiMeasurementsCollector: keeps the registered KPIs and logs their measurements every period (written from its callers). */
package com.evvirex.system.kpi;

import com.evvirex.system.kpi.values.NumericKpi;
import com.evvirex.system.time.TimeManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiMeasurementsCollector implements KpiCollector {

    private static final Logger LOG = LoggerFactory.getLogger(KpiMeasurementsCollector.class);

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "KpiMeasurementsCollector");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public <K extends NumericKpi> K register(long period, TimeUnit unit, final K kpi) {
        final long periodMillis = unit.toMillis(period);
        EXECUTOR.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.info("{}", kpi.measure(TimeManager.currentTimeMillis(), periodMillis));
                } catch (RuntimeException e) {
                    LOG.error("failed to measure " + kpi, e);
                }
            }
        }, period, period, unit);
        LOG.debug("registered {} every {} ms", kpi, periodMillis);
        return kpi;
    }
}
