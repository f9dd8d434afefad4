/*
 * Holds data collector contexts in a two-level concurrent map, first by device id and then by
 * DataCollectorKey, and posts added and removed events to the injected EventBus. evict drops
 * collectors whose last request is older than the configured idle time. putDataCollectorContext
 * and evict both change the outer map through atomic per-device compute calls, so a collector
 * added while its device is being dropped is not lost. getCacheStats walks the same maps to fill a
 * CacheStats, which counts collectors per state and per app identifier and turns the counts into a
 * text table and KPI measurements. setMdgEventBus must be called before putDataCollectorContext or
 * evict, since both post to the bus.
 */
package com.evvirex.mdg.dc;

import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.mdg.MobileStatsKey;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.measurements.KpiMeasurement;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Keeps track of the data collector contexts of each device and evicts idle ones.
 */

public class DataCollectorContextCache {

    private static Logger LOG = LoggerFactory.getLogger(DataCollectorContextCache.class);
    /**
     * A lookup of an unknown device id creates and stores an empty ConcurrentHashMap for it, so
     * lookups never return null. Empty entries stay until the next evict() pass drops them.
     */
    private Map<String, Map<DataCollectorKey, DataCollectorContext>> contextCache = new ConcurrentHashMap<String, Map<DataCollectorKey, DataCollectorContext>>();
    /**
     * Read on each evict pass, so values copied in through CacheConfiguration.update take effect
     * on the next pass.
     */
    private CacheConfiguration cacheConfiguration;

    private EventBus mdgEventBus;

    /**
     * Returns null when the device has no collector equal to the key. Equality in DataCollectorKey
     * ignores accountId, so keys that differ only in account find the same context.
     */
    public DataCollectorContext getDataCollectorContext(DataCollectorKey dataCollectorKey) {
        Map<DataCollectorKey, DataCollectorContext> contextMap = getDataCollectorsCacheEntryForDevice(dataCollectorKey.getDeviceId());
        return contextMap.get(dataCollectorKey);
    }

    protected Map<DataCollectorKey, DataCollectorContext> getDataCollectorsCacheEntryForDevice(String deviceId) {
        // computeIfAbsent makes creation atomic, so concurrent first lookups for one device share
        // one inner map. A null device id makes ConcurrentHashMap throw NullPointerException.
        return contextCache.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<DataCollectorKey, DataCollectorContext>());
    }

    /**
     * Marked as required for Spring injection; without it putDataCollectorContext and evict throw
     * NullPointerException when they post.
     */
    @Required
    public void setMdgEventBus(EventBus mdgEventBus) {
        this.mdgEventBus = mdgEventBus;
    }

    public DataCollectorContextCache(CacheConfiguration cacheConfiguration) {
        LOG.info("Setting DataCollectorContextCache():: [{}]", cacheConfiguration);
        this.cacheConfiguration = cacheConfiguration;
    }

    public CacheConfiguration getCacheConfiguration() {
        return cacheConfiguration;
    }

    public List<DataCollectorContext> getCollectorsForDevice(String deviceId) {

        // Returns a copy, so callers can iterate it while evict removes entries. An unknown device
        // gives an empty list and leaves an empty entry behind.
        return new ArrayList<DataCollectorContext>(getDataCollectorsCacheEntryForDevice(deviceId).values());

    }

    /**
     * Removes every collector idle longer than the limit and posts a DataCollectorRemovedEvent for
     * each, then drops devices left with no collectors. Collectors added during the pass may or
     * may not be seen, because the concurrent iterators are weakly consistent.
     */
    public void evict() {

        // Read once per pass, so all collectors in this pass are judged against the same limit.
        long timeToIdle = cacheConfiguration.getDataCollectorIdleTimeInMilliseconds();
        LOG.info("Enter evict():: num of devices [{}]", contextCache.size());
        int evictCount = 0;

        // Collectors are removed through the iterator so they can be dropped while walking the
        // concurrent maps.
        Iterator<Map.Entry<String, Map<DataCollectorKey, DataCollectorContext>>> deviceIter = contextCache.entrySet().iterator();
        while (deviceIter.hasNext()) {
            Map.Entry<String, Map<DataCollectorKey, DataCollectorContext>> deviceEntry = deviceIter.next();
            Iterator<Map.Entry<DataCollectorKey, DataCollectorContext>> dcIter = deviceEntry.getValue().entrySet().iterator();

            while (dcIter.hasNext()) {
                DataCollectorContext dataCollectorContext = dcIter.next().getValue();
                // The test is strict. With a 60,000 ms limit, a collector idle for exactly 60,000
                // ms stays and one idle for 60,001 ms goes. The clock is read again for each
                // collector.
                boolean shouldEvictDC = System.currentTimeMillis() - dataCollectorContext.getLastRequestTimestamp() > timeToIdle;

                if (shouldEvictDC) {
                    // Active span in whole seconds, truncated: created at 1,000 ms with the last
                    // request at 126,900 ms gives 125,900 ms, which becomes 125 s.
                    long reportDuration = TimeUnit.MILLISECONDS.toSeconds(dataCollectorContext.getLastRequestTimestamp() - dataCollectorContext.getCreationTimestamp());
                    long handledRequestsCounter = dataCollectorContext.getHandledRequestsCounter();
                    if (!cacheConfiguration.isTurnOffEnterpriseLogging()) {
                        LOG.info("evicting dataCollector [{}] ,sent [{}] request during [{}] sec", dataCollectorContext.getKey(), handledRequestsCounter, reportDuration);
                    }
                    // Removal comes before the event is posted, so listeners already find the
                    // collector gone from the cache.
                    dcIter.remove();
                    mdgEventBus.post(new DataCollectorRemovedEvent(dataCollectorContext.getKey(), reportDuration, handledRequestsCounter));
                    evictCount++;

                }
            }
            if (deviceEntry.getValue().isEmpty()) {
                LOG.debug("no more data collectors for device [{}] , evicting device from cache", deviceEntry.getKey());
                // Emptiness is checked again inside computeIfPresent because
                // putDataCollectorContext may add a collector to this device between the check
                // above and the removal. Returning null removes the device only if its map is
                // still empty.
                contextCache.computeIfPresent(deviceEntry.getKey(), (deviceId, deviceContexts) -> deviceContexts.isEmpty() ? null : deviceContexts);
            }

        }

        LOG.info("Exit evict():: total evicted data collectors [{}] , num of devices in cache [{}]", evictCount, contextCache.size());
    }

    /**
     * put new context to cache
     */
    public void putDataCollectorContext(DataCollectorKey key, DataCollectorContext context) {
        LOG.trace("Enter putDataCollectorContext():: key {} , context {}", key, context);
        // compute creates the device map and inserts in one atomic step on the outer map. Because
        // of this, evict's computeIfPresent cannot drop the device map between the two steps and
        // leave the new context in a detached map. A context with an equal key is replaced.
        contextCache.compute(key.getDeviceId(), (deviceId, deviceContexts) -> {
            if (deviceContexts == null) {
                deviceContexts = new ConcurrentHashMap<DataCollectorKey, DataCollectorContext>();
            }
            deviceContexts.put(key, context);
            return deviceContexts;
        });
        // Posted on replacement as well as on first insertion.
        mdgEventBus.post(new DataCollectorAddedEvent(key));

    }


    /**
     * Counts come from live maps that other threads may change, so they are not one consistent
     * snapshot. The device count includes devices whose maps are empty, such as those created by a
     * lookup and not yet evicted.
     */
    public CacheStats getCacheStats() {
        Collection<Map<DataCollectorKey, DataCollectorContext>> devicesDataCollectors = contextCache.values();

        CacheStats cacheStats = new CacheStats();

        cacheStats.setDeviceCount(devicesDataCollectors.size());

        for (Map<DataCollectorKey, DataCollectorContext> deviceDataCollectors : devicesDataCollectors) {

            for (Map.Entry<DataCollectorKey, DataCollectorContext> dcEntry : deviceDataCollectors.entrySet()) {
                // Each collector is counted once, in both its app's table and the overall table.
                cacheStats.countCollector(dcEntry.getKey(), dcEntry.getValue().getContextState().getType());

            }

        }

        return cacheStats;
    }

    @GRObjectMapped
    public static class CacheConfiguration extends ConfigurationMappedObject implements UpdatableGRObject<CacheConfiguration> {
        @GRField("mobile/dc/data_collector_cache/timeToIdleSeconds")
        private long timeToIdleSeconds;


        @GRField("dataserver/PeriodicCleaner/nonReportingEndpointExpirationSeconds")
        private long nonReportingEndpointExpirationSeconds;

        @GRField("mobile/dc/data_collector_cache/monitorIntervalSeconds")
        private int monitorIntervalSeconds;

        @GRField("mobile/turnOffEnterpriseLogging")
        private boolean turnOffEnterpriseLogging;

        public CacheConfiguration() {
            super("/evvirex");
        }

        public boolean isTurnOffEnterpriseLogging() {
            return turnOffEnterpriseLogging;
        }

        public int getMonitoringIntervalInSeconds() {
            return monitorIntervalSeconds;
        }

        public void setMonitorIntervalSeconds(int monitorIntervalSeconds) {
            this.monitorIntervalSeconds = monitorIntervalSeconds;
        }

        public void setTimeToIdleSeconds(long timeToIdleSeconds) {
            this.timeToIdleSeconds = timeToIdleSeconds;
        }

        public void setNonReportingEndpointExpirationSeconds(long nonReportingEndpointExpirationSeconds) {
            this.nonReportingEndpointExpirationSeconds = nonReportingEndpointExpirationSeconds;
        }

        /**
         * Caps the idle time at five hours below the endpoint expiration (or at the expiration
         * itself when that is five hours or less) and stores the capped
         * value. For example, 90,000 s with a 86,400 s expiration becomes 68,400 s (1,140
         * minutes), returned as 68,400,000 ms.
         */
        public long getDataCollectorIdleTimeInMilliseconds() {

            // Only an idle time strictly larger than the expiration is capped; equal values are
            // left as they are.
            if (timeToIdleSeconds > nonReportingEndpointExpirationSeconds) {

                LOG.info("cache timeToIdleMinutes {} is bigger than ReportingEndpointExpiration {} , adjusting time to idle configuration", timeToIdleSeconds, nonReportingEndpointExpirationSeconds / 60);

                long marginSeconds = TimeUnit.HOURS.toSeconds(5);
                // The capped value overwrites the field, so later calls return it without logging
                // until update copies in a new timeToIdleSeconds, which is then checked again. For
                // example, 20,000 s with a 10,000 s expiration becomes 10,000 s, since 10,000 s is
                // under the 18,000 s margin.
                timeToIdleSeconds = nonReportingEndpointExpirationSeconds > marginSeconds ? nonReportingEndpointExpirationSeconds - marginSeconds : nonReportingEndpointExpirationSeconds;

                LOG.info("new cache time to idle is {} minutes", TimeUnit.SECONDS.toMinutes(timeToIdleSeconds));

            }

            return TimeUnit.SECONDS.toMillis(timeToIdleSeconds);
        }

        @Override
        public String toString() {
            return "CacheConfiguration{" +
                    "timeToIdleSeconds=" + timeToIdleSeconds +
                    ", nonReportingEndpointExpirationSeconds=" + nonReportingEndpointExpirationSeconds +
                    ", monitorIntervalMinutes=" + monitorIntervalSeconds +
                    '}';
        }

        /**
         * Copies only timeToIdleSeconds and turnOffEnterpriseLogging.
         * nonReportingEndpointExpirationSeconds and monitorIntervalSeconds keep their current
         * values.
         */
        @Override
        public void update(CacheConfiguration newGRObj) {
            timeToIdleSeconds = newGRObj.timeToIdleSeconds;
            turnOffEnterpriseLogging = newGRObj.turnOffEnterpriseLogging;

        }
    }

    /**
     * The TreeMaps sort states by the enum's natural order and apps by identifier string, which
     * fixes the column and row order of the report.
     */
    public static class CacheStats {

        /**
         * LazyMap with a constant zero factory: a get for a missing state stores and returns 0.
         * This lets updateStatesBreakDown increment without a null check.
         */
        private Map<State.Type, Integer> statesBreakDown = LazyMap.decorate(new TreeMap<State.Type, Integer>(), FactoryUtils.<Integer>constantFactory(new Integer(0)));
        /**
         * Keyed by the identifier from MobileStatsKey; each inner map is built like
         * statesBreakDown in getAppStatesBreakDown.
         */
        private Map<String, Map<State.Type, Integer>> appsBreakDown = new TreeMap<>();
        private long deviceCount;

        public long getDeviceCount() {
            return deviceCount;
        }

        public void setDeviceCount(long deviceCount) {
            this.deviceCount = deviceCount;
        }

        public CacheStats() {
        }

        public Map<State.Type, Integer> getContextStateBreakDown() {
            return statesBreakDown;
        }

        public Map<String, Map<State.Type, Integer>> getAppsBreakDown() {
            return appsBreakDown;
        }

        /**
         * Because both tables are updated together, every state key in an app map also appears in
         * statesBreakDown, and each overall count equals the sum over apps.
         */
        public void countCollector(DataCollectorKey key, State.Type collectorState) {

            String appIdentifier = MobileStatsKey.getApplicationIndentifier(key);
            // add stats per app
            Map<State.Type, Integer> appStatesBreakDown = getAppStatesBreakDown(appIdentifier);
            updateStatesBreakDown(collectorState, appStatesBreakDown);

            // add to cache stats too
            updateStatesBreakDown(collectorState, statesBreakDown);

        }


        /**
         * Needs a map that supplies 0 for missing keys. With a plain map, get would return null
         * and unboxing for the increment would throw NullPointerException. Example: a stored 2
         * becomes 3.
         */
        private void updateStatesBreakDown(State.Type collectorState, Map<State.Type, Integer> appStatesBreakDown) {
            Integer stateCounter = appStatesBreakDown.get(collectorState);
            appStatesBreakDown.put(collectorState, ++stateCounter);
        }

        private Map<State.Type, Integer> getAppStatesBreakDown(String appIdentifier) {
            Map<State.Type, Integer> appStatesBreakDown = appsBreakDown.get(appIdentifier);
            if (appStatesBreakDown == null) {
                appStatesBreakDown = LazyMap.decorate(new TreeMap<State.Type, Integer>(), FactoryUtils.<Integer>constantFactory(new Integer(0)));
                appsBreakDown.put(appIdentifier, appStatesBreakDown);
            }
            return appStatesBreakDown;

        }

        /**
         * Builds a fixed-width table with one column per state seen in any app plus Total, one row
         * per app and a summary row. It also creates one CONNECTED_DATA_COLLECTORS_COUNT KPI per
         * app plus one under "ALL", all stamped with the same time.
         */
        public StatsReport getStatsReport() {

            long statsReportTime = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();

            Map<String, Map<State.Type, Integer>> appsBreakDown = getAppsBreakDown();
            Map<State.Type, Integer> dcStateBreakDown = getContextStateBreakDown();

            List<KpiMeasurement> kpiMeasurements = new ArrayList<>();

            sb.append(String.format("\n%-60s", "Data Collectors Break Down "));


            // Every row iterates this same overall key set in the same order, so values line up
            // under their headers.
            for (State.Type stateType : dcStateBreakDown.keySet()) {
                String stateCaption = stateType.name();
                sb.append(String.format(getValueFormat(stateCaption), stateCaption));
            }
            sb.append(String.format(getValueFormat("Total"), "Total"));
            for (Map.Entry<String, Map<State.Type, Integer>> appBreakDownEntry : appsBreakDown.entrySet()) {

                sb.append(String.format("\n%-60s", "App (" + appBreakDownEntry.getKey() + ")"));

                long totalCollectorsPerRow = 0;
                for (State.Type stateType : dcStateBreakDown.keySet()) {
                    // A get on the app's LazyMap stores 0 for a state the app never had, so the
                    // app map gains that key here.
                    Integer value = appBreakDownEntry.getValue().get(stateType);
                    if (value == null) {
                        value = 0;
                    }
                    totalCollectorsPerRow += value;
                    sb.append(String.format(getValueFormat(stateType.name()), value));

                }
                KpiMeasurement totalConnectedDCPerAppKpi = new KpiMeasurement(statsReportTime,
                        KpiModule.MOBILE_GATEWAY,
                        appBreakDownEntry.getKey(),
                        KpiType.CONNECTED_DATA_COLLECTORS_COUNT
                        , totalCollectorsPerRow);

                kpiMeasurements.add(totalConnectedDCPerAppKpi);
                sb.append(String.format(getValueFormat("Total"), totalCollectorsPerRow));
            }


            sb.append("\n\n").append(String.format("%-60s", "Summary"));
            long totalCollectorsPerRow = 0;
            for (Map.Entry<State.Type, Integer> stateBreakDownEntry : dcStateBreakDown.entrySet()) {
                Integer dcCountPerState = stateBreakDownEntry.getValue();
                // The summary total equals the sum of the app totals, since countCollector adds
                // each collector to both tables.
                totalCollectorsPerRow += dcCountPerState;
                sb.append(String.format(getValueFormat(stateBreakDownEntry.getKey().name()), dcCountPerState));
            }

            sb.append(String.format(getValueFormat("Total"), totalCollectorsPerRow));

            // reporting sum of connection collectors as ALL apps
            KpiMeasurement totalConnectedDCPerAppKpi = new KpiMeasurement(statsReportTime,
                    KpiModule.MOBILE_GATEWAY,
                    "ALL",
                    KpiType.CONNECTED_DATA_COLLECTORS_COUNT
                    , totalCollectorsPerRow);

            kpiMeasurements.add(totalConnectedDCPerAppKpi);

            sb.append("\n\nNumber of apps:[").append(appsBreakDown.size()).append("]\n");
            sb.append("Total Devices:[").append(getDeviceCount()).append("]\n");
            return new StatsReport(
                    "Mobile Data Collector Break Down"
                    , sb.toString()
                    , kpiMeasurements);
        }

        private String getValueFormat(String columnCaption) {

            // Width is the larger of 15 and the caption length plus one, right-aligned. "Total"
            // gives %15s and a 20-character state name gives %21s; the values under a state use
            // the same width because they are formatted with that state's name.
            int formatLen = Math.max(15, columnCaption.length() + 1);

            return "%" + formatLen + "s";
        }

    }

}
