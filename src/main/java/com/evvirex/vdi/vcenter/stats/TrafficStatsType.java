/*
 * Defines the catalogue of traffic statistics: each constant names how a raw long value is read
 * from a TrafficStats, how it is combined (all use SUM), the report labels, and how the value is
 * scaled for the report. Constants such as GUEST_ADD carry a list of breakdown constants and a
 * description prefix, so one operation can be reported together with its request size, response
 * size, invoke time and call count. A static initializer, which runs after every constant exists,
 * builds the list of types to report and leaves out any constant that only appears as a breakdown
 * of another.
 */
package com.evvirex.vdi.vcenter.stats;

import com.evvirex.common.statistics.StatsAccumulator.StatsMethod;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public enum TrafficStatsType {
    /**
     * The first six constants must be declared before the constants that list them as breakdowns,
     * because an enum constant's arguments can only refer to constants already created above it.
     */
    REQ_VOLUME_MB(StatsValueType.REQ_VOLUME,StatsMethod.SUM, "Total Request Size (MB)", StatsValueNormalizer.BYTE_TO_MB),
    RESPONSE_VOLUME_MB(StatsValueType.RESPONSE_VOLUME,StatsMethod.SUM, "Total Response Size (MB)", StatsValueNormalizer.BYTE_TO_MB),
    VCENTER_INVOKE_TIME_SEC(StatsValueType.VCENTER_INVOKE_TIME,StatsMethod.SUM, "Total VCenter Invoke Time [Sec]", StatsValueNormalizer.MS_TO_SEC),
    VCENTER_CALLS(StatsValueType.NUM_OF_CALLS,StatsMethod.SUM,"Total VCenter Requests ", StatsValueNormalizer.LONG_VAL),
    REQ_VOLUME_KB(StatsValueType.REQ_VOLUME,StatsMethod.SUM, "Total Request Size (KB)", StatsValueNormalizer.BYTE_TO_KB),
    RESPONSE_VOLUME_KB(StatsValueType.RESPONSE_VOLUME,StatsMethod.SUM, "Total Response Size (KB)", StatsValueNormalizer.BYTE_TO_KB),

    ATTRIBUTES_COLLECTION_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "Attribute Collector - Total Num of Failures", StatsValueNormalizer.LONG_VAL),
    /**
     * TOTAL_TIME values are in milliseconds, so MS_TO_SEC makes 2500 ms show as 2.5 under "Total
     * Invoke Time [Sec]"; the second label describes the count of updates.
     */
    ATTRIBUTES_COLLECTION(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests",StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_MB, RESPONSE_VOLUME_MB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "Attribute Collector - "),
    COUNTER_COLLECTION_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "Counter Collector - Total Num of Failures", StatsValueNormalizer.LONG_VAL),
    COUNTER_COLLECTION(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests",StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_MB, RESPONSE_VOLUME_MB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "Counter Collector - "),

    GUEST_ADD_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "Start Monitoring Guest VM - Total Num Of Failures", StatsValueNormalizer.LONG_VAL),
    /**
     * Guest, login and configuration operations use the KB breakdowns, while the two collectors
     * use MB.
     */
    GUEST_ADD(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests", StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_KB, RESPONSE_VOLUME_KB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "Start Monitoring Guest VM - "),
    GUEST_REMOVE_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "Stop Monitoring Guest VM - Total Num Of Failures", StatsValueNormalizer.LONG_VAL),
    GUEST_REMOVE(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests", StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_KB, RESPONSE_VOLUME_KB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "Stop Monitoring Guest VM - "),

    VCENTER_LOGIN_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "VCenterMonitor Login - Total Num Of Failures", StatsValueNormalizer.LONG_VAL),
    VCENTER_LOGIN(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests", StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_KB, RESPONSE_VOLUME_KB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "VCenterMonitor Login - "),
    VCENTER_CONFIGURATION_FAIL(StatsValueType.REGULAR_VALUE, StatsMethod.SUM, "VCenterMonitor Configure - Total Num Of Failures", StatsValueNormalizer.LONG_VAL),
    VCENTER_CONFIGURATION(StatsValueType.TOTAL_TIME, StatsMethod.SUM, "Total Invoke Time [Sec]", "Total Num Of Requests", StatsValueNormalizer.MS_TO_SEC,
            Arrays.asList(REQ_VOLUME_KB, RESPONSE_VOLUME_KB, VCENTER_INVOKE_TIME_SEC, VCENTER_CALLS), "VCenterMonitor Configure - ");

    private StatsValueType statsValueType;
    /**
     * Every constructor call ends in the seven-argument constructor, which always replaces this
     * initial list.
     */
    private List<TrafficStatsType> breakDownStats = new ArrayList<TrafficStatsType>();
    private StatsMethod statsMethod;
    private String valueDescription;
    private String updatesCountDescription;
    private StatsValueNormalizer valueNormalizer;
    private String descriptionPrefix;
    /**
     * Filled once by the static block, after all constants are built, so values() is complete when
     * it is read.
     */
    private static List<TrafficStatsType> typesForReport;

    static {
        typesForReport = buildTypeForReport();
    }

    /**
     * Leaves updatesCountDescription null, so getUpdatesCountDescription returns null for these
     * types.
     */
    TrafficStatsType(StatsValueType statsValueType, StatsMethod statsMethod,String valueDescription, StatsValueNormalizer statsValueNormalizer) {
        this(statsValueType,statsMethod,valueDescription,null, statsValueNormalizer);
    }

    /**
     * Types built here have no breakdowns (an empty list) and an empty description prefix.
     */
    TrafficStatsType(StatsValueType statsValueType, StatsMethod statsMethod,String valueDescription, String updatesCountDescription, StatsValueNormalizer valueNormalizer) {
        this(statsValueType,statsMethod,valueDescription,updatesCountDescription, valueNormalizer,
                Collections.<TrafficStatsType>emptyList(), "");
    }

    TrafficStatsType(StatsValueType statsValueType, StatsMethod statsMethod, String valueDescription, String updatesCountDescription,
                     StatsValueNormalizer valueNormalizer, List<TrafficStatsType> breakDownStats, String descriptionPrefix) {
        this.statsValueType = statsValueType;
        this.statsMethod = statsMethod;
        this.breakDownStats = breakDownStats;
        this.valueDescription = valueDescription;
        this.updatesCountDescription = updatesCountDescription;
        this.valueNormalizer = valueNormalizer;
        this.descriptionPrefix = descriptionPrefix;
    }

    public List<TrafficStatsType> getBreakDownStats() {
        return breakDownStats;
    }

    public String getDescriptionPrefix() {
        return descriptionPrefix;
    }

    /**
     * Delegates to the value type; for the *_FAIL constants, which use REGULAR_VALUE, this call
     * throws.
     */
    public long getStatsValue(TrafficStats trafficStats) {
        return statsValueType.getStatsValue(trafficStats);
    }

    public StatsMethod getStatsMethod() {
        return statsMethod;
    }

    public String getValueDescription() {
        return valueDescription;
    }

    public StatsValueType getStatsValueType() {
        return statsValueType;
    }

    public String getUpdatesCountDescription() {
        return updatesCountDescription;
    }

    /**
     * The identifier is the constant's name, so renaming a constant changes the identifier it
     * reports under.
     */
    public String getStatsIdentifier() {
        return name();
    }

    /**
     * The float argument is scaled by this type's normalizer; for example BYTE_TO_MB turns 3145728
     * into 3.0.
     */
    public Number normalizeValueForReport(float value) {
        return valueNormalizer.normalizeValueForReport(value);
    }

    /**
     * Returns the shared list, not a copy, so a caller that changes it changes what every later
     * caller sees.
     */
    public static List<TrafficStatsType> getTypesForReport() {
        return typesForReport;
    }

    // Types that serve only as a breakdown of another type are not reported on their own
    private static List<TrafficStatsType> buildTypeForReport() {
        // With the current 18 constants, the six MB, KB, invoke-time and call-count types end up
        // in the set, leaving 12 types in declaration order.
        List<TrafficStatsType> potentialTypesForReporting = Lists.newArrayList(TrafficStatsType.values());
        // A set collapses the same breakdown type listed by several parents into one entry.
        Set<TrafficStatsType> breakdownTypes = Sets.newHashSet();
        for (TrafficStatsType statsType : TrafficStatsType.values()) {
            breakdownTypes.addAll(statsType.getBreakDownStats());
        }
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would throw.
        Iterator<TrafficStatsType> iter = potentialTypesForReporting.iterator();
        while (iter.hasNext()) {
            boolean isBreakDown = breakdownTypes.contains(iter.next());
            if (isBreakDown) {
                iter.remove();
            }
        }
        return potentialTypesForReporting;
    }

    /**
     * Each value type reads a long from a TrafficStats; all but REGULAR_VALUE and TOTAL_TIME read
     * from the call summary.
     */
    enum StatsValueType {
        REGULAR_VALUE {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                throw new RuntimeException("TrafficStats cant be rerpot with REGULAR_VALUE startValueType");
            }
        },
        REQ_VOLUME {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                return trafficStats.getCallStatSummery().getTotalRequestSize();
            }
        },
        RESPONSE_VOLUME {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                return trafficStats.getCallStatSummery().getTotalResponseSize();
            }
        },
        VCENTER_INVOKE_TIME() {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                return trafficStats.getCallStatSummery().getTotalInvokeTime();
            }
        },
        NUM_OF_CALLS() {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                return trafficStats.getCallStatSummery().getTotalCalls();
            }
        },
        TOTAL_TIME() {
            @Override
            public long getStatsValue(TrafficStats trafficStats) {
                // The result depends on when it is called: with a start time of 10000 and a clock
                // of 12500 it returns 2500 ms.
                return System.currentTimeMillis() - trafficStats.getStartTime();
            }
        };

        public abstract long getStatsValue(TrafficStats trafficStats);
    }

    /**
     * Each normalizer takes a float, which holds integers exactly only up to 2^24, so larger byte
     * or millisecond totals may be rounded before scaling.
     */
    enum StatsValueNormalizer {
        LONG_VAL {
            @Override
            public Number normalizeValueForReport(float value) {
                // The cast truncates toward zero, so 7.9 becomes 7.
                return (long)value;
            }
        },
        DO_NOTHING {
            @Override
            public Number normalizeValueForReport(float value) {
                return value;
            }
        },
        MS_TO_SEC() {
            @Override
            public Number normalizeValueForReport(float value) {
                return value / 1000.0f;
            }
        },
        BYTE_TO_MB() {
            @Override
            public Number normalizeValueForReport(float value) {
                return value / (1024.0f * 1024.0f);
            }
        },
        BYTE_TO_KB() {
            @Override
            public Number normalizeValueForReport(float value) {
                // For example 2048 bytes become 2.0 KB; fractions are kept because the result
                // stays a float.
                return value / (1024.0f);
            }
        };

        public abstract Number normalizeValueForReport(float value);
    }

}
