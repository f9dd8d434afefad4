package com.evvirex.vdi.vcenter.dc.counters;

import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The vCenter performance counter catalogue, read once when created. Counters are named
 * group.name.rollup (e.g. cpu.usage.average), the form the configuration uses.
 */
public class CountersMetaData {

    private static final Logger LOGGER = LoggerFactory.getLogger(CountersMetaData.class);

    private final Map<String, Integer> nameToId;
    private final Map<Integer, PerfCounterInfo> idToInfo;

    public CountersMetaData(ServiceInstance si) {
        LOGGER.trace("Enter CountersMetaData()::");
        Map<String, Integer> names = new HashMap<>();
        Map<Integer, PerfCounterInfo> infos = new HashMap<>();

        PerfCounterInfo[] perfCounters = si.getPerformanceManager().getPerfCounter();
        if (perfCounters != null) {
            for (PerfCounterInfo perfCounter : perfCounters) {
                infos.put(perfCounter.getKey(), perfCounter);
                String name = fullCounterName(perfCounter);
                // The first counter of a name is kept.
                if (!names.containsKey(name)) {
                    names.put(name, perfCounter.getKey());
                }
            }
        }
        this.nameToId = Collections.unmodifiableMap(names);
        this.idToInfo = Collections.unmodifiableMap(infos);
        LOGGER.info("Exit CountersMetaData():: {} counters", idToInfo.size());
    }

    /**
     * Null when vCenter has no counter of that name.
     */
    public Integer name2id(String counterName) {
        return nameToId.get(counterName);
    }

    /**
     * Null when vCenter has no counter of that id.
     */
    public PerfCounterInfo getCountersInfo(int counterId) {
        return idToInfo.get(counterId);
    }

    public static String fullCounterName(PerfCounterInfo perfCounterInfo) {
        return perfCounterInfo.getGroupInfo().getKey() + "." + perfCounterInfo.getNameInfo().getKey() + "."
                + perfCounterInfo.getRollupType().name();
    }
}
