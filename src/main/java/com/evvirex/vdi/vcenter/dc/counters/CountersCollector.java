/*
 * Queries vCenter's performance manager for the configured host and guest counters and hands the
 * CSV results to one processor per entity type. addFilter registers which entities to query and
 * whether they are hosts or VMs. setConfiguration turns the configured counter names into metric
 * ids and stores the two processors. collectMetrics builds one query per entity from the filters,
 * splits the returned metrics by entity type, and passes each group to its processor. Both methods
 * lock the collector itself, so reconfiguration never interleaves with a collection run. Each run
 * also refreshes a stats object with entity and counter counts and a completion time.
 */
package com.evvirex.vdi.vcenter.dc.counters;

import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.vdi.vcenter.config.DCConfiguration;
import com.evvirex.vdi.vcenter.config.VDIMonitoredAttribute;
import com.evvirex.vdi.vcenter.dc.filters.Filter;
import com.google.common.collect.Iterables;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfFormat;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * performance counters collector
 */
public class CountersCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(CountersCollector.class);
    private final PerformanceManager pm;

    private final CountersMetaData countersMetaData;

    /**
     * saves attached filters and the entity type each one selects
     */
    private Map<Filter, VDIEntityType> filters = new HashMap<>();


    /**
     * These stay null until setConfiguration runs; selectMetrics then returns null, so no query is
     * built and a collection run only logs that nothing was retrieved.
     */
    PerfMetricId[] hostMetrics;
    PerfMetricId[] guestMetrics;
    private CounterProcessor hostCounterProcessor;
    private CounterProcessor guestCounterProcessor;
    /**
     * Replaced with a new object at the start of every collectMetrics run, so counts from an
     * earlier run never carry over.
     */
    private CounterCollectionStats collectionStats = new CounterCollectionStats();


    public CountersCollector(ServiceInstance si, CountersMetaData countersMetaData) {
        this.pm = si.getPerformanceManager();
        this.countersMetaData = countersMetaData;
    }

    /**
     * Filters are HashMap keys, so adding the same filter again only replaces its entity type, and
     * iteration order over filters is not fixed.
     */
    public void addFilter(Filter filter, VDIEntityType vdiEntityType) {
        filters.put(filter, vdiEntityType);
    }


    /**
     * Metric ids are built from configured names that the metadata can resolve; unknown names are
     * logged and left out. Both arrays and both processors are swapped under the same lock that
     * collectMetrics holds, so a run sees either the old or the new set, never a mix.
     */
    public void setConfiguration(DCConfiguration dcConfig, CounterProcessor hostCounterProcessor, CounterProcessor guestCounterProcessor) {
        synchronized (this) {
            hostMetrics = createMetricIds(dcConfig.getHostCounters());
            guestMetrics = createMetricIds(dcConfig.getGuestCounters());
            this.hostCounterProcessor = hostCounterProcessor;
            this.guestCounterProcessor = guestCounterProcessor;
        }
    }

    public CounterCollectionStats getCollectionStats() {
        return collectionStats;
    }

    public void stop() {
    }

    /**
     * fetches the configured counters and hands them to the host and guest processors.
     *
     * @throws Exception on any collection error.
     */
    public void collectMetrics() throws Exception {
        LOGGER.info("Enter collectMetrics()::");

        synchronized (this) {
            this.collectionStats = new CounterCollectionStats();
            // Asks for at most 3 samples per entity and counter. Because the result is in CSV
            // form, every returned metric can be cast to PerfEntityMetricCSV below.
            PerfEntityMetricBase[] metrics = fetchCounters(3);
            if (!ArrayUtils.isEmpty(metrics)) {

                List<PerfEntityMetricCSV> hostResults = new ArrayList<>();
                List<PerfEntityMetricCSV> guestResults = new ArrayList<>();

                // split host and guest metrics
                for (PerfEntityMetricBase metric : metrics) {
                    String type = metric.getEntity().getType();
                    // Enum valueOf throws on any type name that VDIEntityType lacks. Types other
                    // than HostSystem and VirtualMachine are ignored.
                    VDIEntityType vdiEntityType = VDIEntityType.valueOf(type);
                    if (vdiEntityType == VDIEntityType.HostSystem) {
                        hostResults.add((PerfEntityMetricCSV) metric);
                    }

                    if (vdiEntityType == VDIEntityType.VirtualMachine) {
                        guestResults.add((PerfEntityMetricCSV) metric);
                    }
                }

                // A processor is called only when its group is non-empty, so setConfiguration must
                // have supplied both processors before data for that type can arrive.
                if (!hostResults.isEmpty()) {
                    hostCounterProcessor.processCounter(hostResults);
                }
                if (!guestResults.isEmpty()) {
                    guestCounterProcessor.processCounter(guestResults);
                }
            } else {
                LOGGER.debug("no counters were retrieved");
            }
            // Set after processing even when nothing was retrieved. An exception from the query or
            // the processors skips it, leaving the new stats object at 0.
            collectionStats.setStatsCollectionTimestamp(System.currentTimeMillis());
        }
        LOGGER.info("Exit collectMetrics()::");
    }


    /**
     * fetch performance metrics from the DC
     */
    private PerfEntityMetricBase[] fetchCounters(int maxSamples) throws RemoteException {
        LOGGER.trace("Enter fetchCounters()::");
        List<PerfQuerySpec> perfQuerySpecs = new ArrayList<>();
        for (Filter filter : filters.keySet()) {

            ManagedEntity[] managedEntities = filter.getManagedEntities();
            VDIEntityType entityType = filters.get(filter);
            PerfMetricId[] perfMetricIds = selectMetrics(entityType);
            // When two filters select the same entity type, the later one in iteration order
            // overwrites the counts for that type.
            collectionStats.update(entityType,
                    managedEntities != null ? managedEntities.length : 0,
                    perfMetricIds != null ? perfMetricIds.length : 0);

            // Each entity gets its own query spec sharing the same metric id array, so the number
            // of specs equals the total number of entities across all filters with counters.
            if (!ArrayUtils.isEmpty(perfMetricIds)) {
                for (ManagedEntity managedEntity : managedEntities) {
                    PerfQuerySpec perfQuerySpec = new PerfQuerySpec();
                    perfQuerySpec.setEntity(managedEntity.getMOR());
                    perfQuerySpec.setMetricId(perfMetricIds);
                    perfQuerySpec.setIntervalId(20);
                    perfQuerySpec.setMaxSample(maxSamples);
                    perfQuerySpec.setFormat(PerfFormat.csv.name());
                    perfQuerySpecs.add(perfQuerySpec);
                }
            } else {
                LOGGER.info("counters for VDIEntityType [{}] wont be collected since no counters aer defined in the configuration", entityType);
            }
        }

        PerfEntityMetricBase[] countersData = null;
        if (!perfQuerySpecs.isEmpty()) {
            // No remote call is made when no spec was built, and the method then returns null,
            // which collectMetrics treats as empty.
            countersData = pm.queryPerf(Iterables.toArray(perfQuerySpecs, PerfQuerySpec.class));
        }

        LOGGER.trace("Exit fetchCounters()::");
        return countersData;
    }

    /**
     * Entity types other than host and VM have no configured counters and return null, which skips
     * them in fetchCounters.
     */
    private PerfMetricId[] selectMetrics(VDIEntityType entityType) {
        switch (entityType) {
            case HostSystem:
                return hostMetrics;
            case VirtualMachine:
                return guestMetrics;
        }
        return null;

    }

    private PerfMetricId[] createMetricIds(Map<String, VDIMonitoredAttribute> config) {
        // Iterates over the config keys, so each counter name appears at most once in the result.
        List<PerfMetricId> metrics = new ArrayList<>(config.keySet().size());

        for (String counterName : config.keySet()) {
            Integer counterId = countersMetaData.name2id(counterName);

            if (null == counterId) {
                LOGGER.warn("Counter with name '{}' not found", counterName);
                continue;
            }
            VDIMonitoredAttribute monitoredAttribute = config.get(counterName);
            metrics.add(createMetricId(counterId, monitoredAttribute.hasCtx()));
        }
        return Iterables.toArray(metrics, PerfMetricId.class);
    }

    private PerfMetricId createMetricId(int counterId, boolean hasCtx) {
        PerfMetricId perfMetricId = new PerfMetricId();
        perfMetricId.setCounterId(counterId);
        // The "*" instance asks vCenter for every per-instance series of a context counter, which
        // CounterProcessor then filters down to those with a non-blank instance; "" asks for the
        // aggregate series only.
        perfMetricId.setInstance(hasCtx ? "*" : "");
        return perfMetricId;
    }


    /**
     * Inner class; its counts are overwritten per entity type on each update, and types other than
     * host and VM are ignored.
     */
    public class CounterCollectionStats {
        private int numOfHost;
        private int numOfHostCounters;
        private int numOfGustVM;
        private int numOfGuestVMCounters;

        private long statsCollectionTimestamp;

        public void update(VDIEntityType vdiEntityType, int numOfMachines, int numOfCounters) {
            switch (vdiEntityType) {
                case HostSystem:
                    numOfHost = numOfMachines;
                    numOfHostCounters = numOfCounters;
                    break;
                case VirtualMachine:
                    numOfGustVM = numOfMachines;
                    numOfGuestVMCounters = numOfCounters;
                    break;
            }

        }

        public long getStatsCollectionTimestamp() {
            return statsCollectionTimestamp;
        }

        public void setStatsCollectionTimestamp(long statsCollectionTimestamp) {
            this.statsCollectionTimestamp = statsCollectionTimestamp;
        }

        public int getNumOfHosts() {
            return numOfHost;
        }

        public int getNumOfHostCounters() {
            return numOfHostCounters;
        }

        public int getNumOfGustVMs() {
            return numOfGustVM;
        }

        public int getNumOfGuestVMCounters() {
            return numOfGuestVMCounters;
        }
    }


}
