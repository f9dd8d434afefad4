/*
 * Measures traffic per stats type on the current thread and feeds the results into a shared
 * StatsAccumulator for interval reporting. startCollecting registers a fresh TrafficStats for a
 * type in a thread-local map. While any type is open, addCallStats adds each call to every open
 * tracker, so nested measurements can overlap. stopCollecting removes the tracker and turns it
 * into one value for the type and one for each breakdown type, then passes them to the
 * accumulator. getStatsReport reads the accumulator back as a table with one column per bucket
 * label.
 */
package com.evvirex.vdi.vcenter.stats;

import com.evvirex.common.statistics.IntervalStats;
import com.evvirex.common.statistics.StatsAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * context level stats collection.
 * we need to support nested calls
 * so collected stats are kept thread-local, one tracker per stats type
 */
public class TrafficStatsManager {

    private static Logger LOG = LoggerFactory.getLogger(TrafficStatsManager.class);

    /**
     * Per-thread map from type to open tracker. Each new thread starts with an empty map, and
     * starting the same type twice replaces the earlier tracker.
     */
    public static final ThreadLocal<Map<TrafficStatsType, TrafficStats>> trafficStats = new ThreadLocal<Map<TrafficStatsType, TrafficStats>>() {
        @Override
        protected Map<TrafficStatsType, TrafficStats> initialValue() {
            return new HashMap<>();
        }
    };
    private StatsAccumulator statsAccumulator;
    private String[] bucketLabels;

    public TrafficStatsManager(StatsAccumulator statsAccumulator,String[] bucketLabels) {
        this.statsAccumulator = statsAccumulator;
        this.bucketLabels = bucketLabels;
    }

    public void startCollecting(TrafficStatsType statsType) {
        LOG.trace("Enter startCollecting():: {}", statsType);
        trafficStats.get().put(statsType, new TrafficStats());
        LOG.trace("Exit startCollecting()::");
    }

    /**
     * True while any type is open on this thread; when it is false, addCallStats would record
     * nothing.
     */
    public static boolean shouldGatherStats() {
        return !trafficStats.get().isEmpty();
    }

    /**
     * Static, so call sites need no manager instance. Exceptions are logged and swallowed rather
     * than passed to the measured call.
     */
    public static void addCallStats(TrafficStats.CallStats callStats) {
        LOG.trace("Enter addCallStats():: {}", callStats);
        try {
                for (TrafficStats stats : trafficStats.get().values()) {
                    stats.addStats(callStats);
                }
        } catch (Exception e) {
            LOG.error("error collecting stats", e);
        }
        LOG.trace("Exit addCallStats()::");
    }

    /**
     * Builds a fixed-width table with a 60-character label column and one 15-character column per
     * bucket label. For each reported type, its breakdown rows come before its own rows.
     */
    public String getStatsReport() {
        StringBuilder statsLines = new StringBuilder();
        statsLines.append(String.format("\n%-60s", "Measurements"));
        for (String label : bucketLabels) {
            statsLines.append(String.format("%15s", label));
        }
        statsLines.append("\n");

        for (TrafficStatsType statsType : TrafficStatsType.getTypesForReport()) {
            // print breakdown stats
            for (TrafficStatsType breakDownStatsType : statsType.getBreakDownStats()) {
                printBreakDownStatsType(statsLines, statsType, breakDownStatsType);
            }
            // print stats
            printTrafficStatsType(statsLines, statsType);

        }

        return statsLines.toString();
    }

    private void printBreakDownStatsType(StringBuilder statsLines, TrafficStatsType parentStatsType, TrafficStatsType breakDownStatsType) {
        // Breakdown values are read from the parent's identifier joined to the breakdown's
        // identifier, the same key that addBreakDownStatsValue writes under.
        SortedSet<IntervalStats> stats = statsAccumulator.computeStats(getBreakDownStatsIdentifier(parentStatsType, breakDownStatsType), breakDownStatsType.getStatsMethod()).getIntervals();
        printTrafficStatsType(stats, statsLines, breakDownStatsType,parentStatsType.getDescriptionPrefix());
    }

    private void printTrafficStatsType(StringBuilder statsLines, TrafficStatsType statsType) {
        SortedSet<IntervalStats> stats = statsAccumulator.computeStats(statsType.getStatsIdentifier(), statsType.getStatsMethod()).getIntervals();
        printTrafficStatsType(stats, statsLines, statsType, statsType.getDescriptionPrefix());
    }

    private void printTrafficStatsType(SortedSet<IntervalStats> stats, StringBuilder statsLines, TrafficStatsType statsType,String descriptionPrefix) {
        // A type with no interval data prints nothing, not even its label row.
        if (!IntervalStats.isIntervalStatsEmpty(stats)) {
            // we can set count description to null in order not to print it
            if (statsType.getUpdatesCountDescription() != null) {
                statsLines.append(String.format("%-60s", descriptionPrefix + statsType.getUpdatesCountDescription()));
                for (IntervalStats stat : stats) {
                    statsLines.append(String.format("%15s", stat.getUpdatesCount()));
                }
                statsLines.append("\n");
            }

            // print the value
            statsLines.append(String.format("%-60s", descriptionPrefix + statsType.getValueDescription()));
            for (IntervalStats stat : stats) {
                // Float values are first formatted to two decimals, so 3.14159 becomes 3.14, and
                // then right-aligned in the 15-character column. Other values print through their
                // toString.
                Object value = statsType.normalizeValueForReport(stat.getValue());
                if (value instanceof Float) {
                    value = String.format("%12.2f", value);
                }
                statsLines.append(String.format("%15s", value));
            }
            statsLines.append("\n");

            // A blank line separates a type that has breakdowns from the next block.
            if (!statsType.getBreakDownStats().isEmpty()) {
                statsLines.append("\n");
            }
        }
    }

    /**
     * Expects a startCollecting for the same type on the same thread; without one it only logs an
     * error. Exceptions are logged, not thrown.
     */
    public void stopCollecting(TrafficStatsType statsType) {
        LOG.trace("Enter stopCollecting():: {} ", statsType);
        try {
            TrafficStats stats = trafficStats.get().remove(statsType);
            if (stats != null) {
                // get the stat value for the type
                // add it to the configured accumulator
                addStatValue(statsType, statsType.getStatsValue(stats));

                // add the break down values
                for (TrafficStatsType breakDownStats : statsType.getBreakDownStats()) {
                    // Each breakdown value is computed from the same parent tracker, so it covers
                    // exactly the calls the parent measured.
                    addBreakDownStatsValue(statsType, breakDownStats, breakDownStats.getStatsValue(stats));
                }

            } else {
                LOG.error("unable to stop stats collection since statsType {} was not found", statsType);
            }
        } catch (Exception e) {
            LOG.error("failed to stop stats collection",e);
        }
        LOG.trace("Exit stopCollecting()::");
    }

    private void addBreakDownStatsValue(TrafficStatsType parentStatsType,TrafficStatsType breakDownStats, long value) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter addBreakDownStatsValue():: parentStatsType[{}],breakDownStats [{}], value [{}]  ",parentStatsType,breakDownStats,value);
        }
        statsAccumulator.addToStats(getBreakDownStatsIdentifier(parentStatsType,breakDownStats),value);
    }

    private String getBreakDownStatsIdentifier(TrafficStatsType parentStatsType, TrafficStatsType breakDownStats) {
        // Example: identifiers parent and child give the key parent_child.
        return parentStatsType.getStatsIdentifier() +"_"+breakDownStats.getStatsIdentifier();
    }

    /**
     * Records a value under the type's own identifier. stopCollecting calls it, and it also works
     * without an open tracker.
     */
    public void addStatValue(TrafficStatsType statsType, long value) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("addStatValue():: {} , {}",statsType,value);
        }
        statsAccumulator.addToStats(statsType.getStatsIdentifier(),value);
    }
 }
