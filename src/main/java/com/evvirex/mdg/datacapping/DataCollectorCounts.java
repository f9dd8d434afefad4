package com.evvirex.mdg.datacapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps connected data collector counts per application key and in total. Each update changes both
 * together.
 */
public class DataCollectorCounts {

    private static Logger LOG = LoggerFactory.getLogger(DataCollectorCounts.class);

    private final AtomicInteger totalDcCount = new AtomicInteger();
    private Map<String, AtomicInteger> appKey2count;

    public DataCollectorCounts() {
        // An unknown appKey gets a fresh AtomicInteger starting at 0 on first lookup, so reads
        // never return null. A null appKey is rejected by ConcurrentHashMap.
        appKey2count = new ConcurrentHashMap<String, AtomicInteger>();
    }

    private AtomicInteger counterFor(final String appKey) {
        return appKey2count.computeIfAbsent(appKey, key -> new AtomicInteger());
    }

    /**
     * Reading a key that has never been seen stores a zero entry for it.
     */
    public int getConnectedDataCollectorCount(final String appKey) {
        return counterFor(appKey).get();
    }

    public int getConnectedDataCollectorCount() {
        return totalDcCount.get();
    }

    /**
     * Update the number of connected data collectors for a specified appKey
     * @param appKey - application key to which the data collector belongs
     * @param count - change number : +1 indicates new connection established , -1 indicates disconnection
     */
    public void updateCount(String appKey, int count) {
        // No floor is applied, so a removal without a matching addition drives the counts below
        // zero.
        counterFor(appKey).addAndGet(count);
        totalDcCount.addAndGet(count);

        if (LOG.isTraceEnabled()) {
            LOG.trace("updateCount():: appKey[{}] , count [{}] result in totalPerAppKey[{}] and totalDcCount[{}]",
                    appKey, count, counterFor(appKey).get(), totalDcCount.get());
        }
    }
}
