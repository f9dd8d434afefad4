/*
 * Turns accumulated mobile gateway measurements into a periodic text report and a list of KPIs.
 * Callers record values or elapsed times through the report methods, keyed by stats type alone or
 * by type plus a data collector's application. init registers the object so the registry calls
 * report every five minutes. Each report sums the accumulator and sorts entries by their parsed
 * key into per-application, cross-application summary and general groups. It then renders a
 * fixed-width table and collects KPIs under each non-empty application identifier and under the
 * object key ALL.
 */
package com.evvirex.mdg;

import com.evvirex.common.statistics.AccumulativeStatsResult;
import com.evvirex.common.statistics.IntervalStats;
import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.common.statistics.StatsAccumulatorResult;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.measurements.KpiMeasurement;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileStats implements IStatsReporter {
    private StatsReporterRegistry statsReporterRegistry;
    private StatsAccumulator statsAccumulator;
    /**
     * Headings printed once at the top of each report, each right-aligned in 15 characters after a
     * 60-character blank; every row below carries a 60-character description followed by five
     * 15-character value columns.
     */
    private String[] columnLabels;
    /**
     * Started at construction and restarted by every report, so each headline covers the seconds
     * since the previous report call, or since construction for the first one.
     */
    private Stopwatch stopwatch = Stopwatch.createStarted();
    public static final Logger MDG_STATS_LOGGER = LoggerFactory.getLogger("com.evvirex.mdg_statistics");


    public MobileStats(StatsAccumulator statsAccumulator, StatsReporterRegistry statsReporterRegistry, String[] columnLabels) {
        this.statsReporterRegistry = statsReporterRegistry;
        this.statsAccumulator = statsAccumulator;
        this.columnLabels = columnLabels;
    }

    public void init() {
        // The registry drives report on a five-minute period and writes its output to the
        // dedicated statistics logger.
        statsReporterRegistry.registerReporter(this, 5, TimeUnit.MINUTES, MDG_STATS_LOGGER);
    }


    @Override
    public StatsReport report() {
        long reportDuration = stopwatch.elapsed(TimeUnit.SECONDS);
        // The stopwatch restarts before the empty check, so an interval with no data still begins
        // a new timing window.
        stopwatch.reset().start();

        // Keys come back as built by the report methods: either a bare type name, or a type name,
        // the separator and an application identifier.
        Map<String, StatsAccumulatorResult> computedStats = statsAccumulator.computeStats(StatsAccumulator.StatsMethod.SUM);
        //Check if there are stats.
        if (computedStats.isEmpty()) {
            // Null tells the caller there is nothing to report for this interval.
            return null;
        }
        StringBuilder statsLines = new StringBuilder();
        //per-application stats, created on first access
        Map<String, AppStats> appsStat = LazyMap.decorate(new TreeMap<String, AppStats>(), FactoryUtils.instantiateFactory(AppStats.class));
        // Tree maps keep rows in the enum's natural order and applications sorted by identifier;
        // generalStats holds types recorded without an application, while summaryStats merges each
        // type across all applications.
        Map<MobileStatsType, StatsAccumulatorResult> generalStats = new TreeMap<MobileStatsType, StatsAccumulatorResult>();
        Map<MobileStatsType, AccumulativeStatsResult> summaryStats = new TreeMap<MobileStatsType, AccumulativeStatsResult>();
        for (Map.Entry<String, StatsAccumulatorResult> statResultEntry : computedStats .entrySet()) {
            MobileStatsKey mobileStatsKey = MobileStatsKey.fromNormalizedString(statResultEntry.getKey());
            StatsAccumulatorResult statsAccumulatorResult = statResultEntry.getValue();
            // An empty identifier, from a key ending in the separator, is still non-null, so it
            // gets its own application row and also counts toward the summary.
            if (mobileStatsKey.getApplicationIdentifier() != null) {
                appsStat.get(mobileStatsKey.getApplicationIdentifier()).addStats(mobileStatsKey.getMobileStatsType(), statsAccumulatorResult);
                updateSummaryStats(summaryStats, mobileStatsKey.getMobileStatsType(), statsAccumulatorResult);
            } else {
                generalStats.put(mobileStatsKey.getMobileStatsType(),statsAccumulatorResult);
            }
        }
        // Header row: 60 blank characters to line up with the row descriptions, then each label
        // right-aligned in 15.
        statsLines.append(String.format("\n%-60s", " "));
        for (String label : columnLabels) {
            statsLines.append(String.format("%15s", label));
        }

        // One timestamp is shared by every KPI of this report.
        long kpiTimestamp = System.currentTimeMillis();
        List<KpiMeasurement> kpiMeasurements = new ArrayList<KpiMeasurement>();
        for (Map.Entry<String, AppStats> appStatsEntry : appsStat.entrySet()) {
            String key = appStatsEntry.getKey();
            statsLines.append(String.format("\n%-60s", "App (" + key + ") Measurements")).append("\n");
            AppStats appStats = appStatsEntry.getValue();
            printStats(statsLines, "", appStats.avgStats);
            printStats(statsLines, "", appStats.sumStats);
            // Rows are printed for every application, but KPIs only for non-empty identifiers,
            // because the identifier becomes the KPI object key.
            if(StringUtils.isNotEmpty(key)) {
                kpiMeasurements.addAll(extractKPIs(kpiTimestamp, key, appStats.avgStats));
                kpiMeasurements.addAll(extractKPIs(kpiTimestamp, key, appStats.sumStats));
            }
        }

        //print summary:
        statsLines.append(String.format("\n%-60s", "Measurements Summary")).append("\n");
        // Cross-application summaries and application-less stats both report under the object key
        // ALL; their printed rows get the ## prefix.
        kpiMeasurements.addAll(extractKPIs(kpiTimestamp, "ALL", summaryStats));
        kpiMeasurements.addAll(extractKPIs(kpiTimestamp, "ALL", generalStats));
        printStats(statsLines, "##", summaryStats);
        printStats(statsLines, "##", generalStats);
        String reportHeadline = "Mobile Statistics (Past " + reportDuration + " seconds)";
        return new StatsReport(reportHeadline, statsLines.toString(), kpiMeasurements);

    }

    /**
     * Emits KPIs only for types that have a value KPI type. Each such type adds one value
     * measurement and, when it also has a count KPI type, one measurement of the interval's update
     * count. Only the first interval of each result is read.
     */
    private List<KpiMeasurement> extractKPIs(long kpiTimestamp, String objectKey, Map<MobileStatsType, ? extends StatsAccumulatorResult> objectStats) {
        List<KpiMeasurement> kpiMeasurements = new ArrayList<KpiMeasurement>();

        for (Map.Entry<MobileStatsType, ? extends StatsAccumulatorResult> objectStatsEntry : objectStats.entrySet()) {
            MobileStatsType statsType = objectStatsEntry.getKey();
            KpiType valueKpiType = statsType.getValueKpiType();
            if (valueKpiType != null) {
                IntervalStats intervalStats = objectStatsEntry.getValue().getIntervals().iterator().next();
                // The value follows the type's own method: for an AVG type with interval value 300
                // over 4 updates this gives 75, while any other method passes 300 through
                // unchanged.
                float value = calcIntervalValue(intervalStats, statsType.getStatsMethod());
                KpiMeasurement valueKPI = new KpiMeasurement(kpiTimestamp,
                        KpiModule.MOBILE_GATEWAY, objectKey, valueKpiType,
                        value);
                kpiMeasurements.add(valueKPI);

                if (statsType.getCountKpiType() != null) {
                    KpiMeasurement countKPI = new KpiMeasurement(kpiTimestamp,
                            KpiModule.MOBILE_GATEWAY, objectKey, statsType.getCountKpiType(),
                            (float) intervalStats.getUpdatesCount());
                    kpiMeasurements.add(countKPI);
                }
            }
        }

        return kpiMeasurements;
    }


    /**
     * Writes one row per entry in map order; the layout of each row depends on the type's method.
     */
    private void printStats(StringBuilder statsLines, String linePrefix, Map<MobileStatsType, ? extends StatsAccumulatorResult> statsResults) {
        for (Map.Entry<MobileStatsType, ? extends StatsAccumulatorResult> generalStatEntry : statsResults.entrySet()) {
            MobileStatsType statsType = generalStatEntry.getKey();
            StatsAccumulatorResult statsAccumulatorResult = generalStatEntry.getValue();
            printStatsLine(statsLines, linePrefix, statsType, statsAccumulatorResult);
            statsLines.append("\n");
        }

    }


    /**
     * SUM rows show only the summed value; the three --- cells fill the update count, min and max
     * columns that AVG rows use, and the hit count closes the row.
     */
    private void printSumStatsLine(StringBuilder statsLines, String lineDescription, StatsAccumulatorResult statsAccumulatorResult) {
        IntervalStats statInterval = statsAccumulatorResult.getIntervals().iterator().next();
        statsLines.append(String.format("%-60s", lineDescription));
        statsLines.append(String.format("%15s",calcIntervalValue(statInterval, StatsAccumulator.StatsMethod.SUM)));
        statsLines.append(String.format("%15s","---"));
        statsLines.append(String.format("%15s","---"));
        statsLines.append(String.format("%15s","---"));
        statsLines.append(String.format("%15s",statsAccumulatorResult.getHitCount()));

    }

    private void printStatsLine(StringBuilder statsLines, String linePrefix, MobileStatsType statsType, StatsAccumulatorResult statsAccumulatorResult) {
        if (statsType.getStatsMethod().equals(StatsAccumulator.StatsMethod.AVG)) {
            printAvgStatsLine(statsLines, linePrefix + statsType.getValueDescription(), statsAccumulatorResult);
        } else {
            printSumStatsLine(statsLines, linePrefix + statsType.getValueDescription(), statsAccumulatorResult);
        }
    }

    /**
     * Only AVG divides by the update count; SUM and any other method return the raw interval
     * value.
     */
    private float calcIntervalValue(IntervalStats statInterval, StatsAccumulator.StatsMethod statsMethod) {
        switch (statsMethod) {
            case AVG:
                return statInterval.getValue() / statInterval.getUpdatesCount();
            default:
                return statInterval.getValue();

        }
    }

    private void printAvgStatsLine(StringBuilder statsLines, String lineDescription, StatsAccumulatorResult statsAccumulatorResult) {
        IntervalStats statInterval = statsAccumulatorResult.getIntervals().iterator().next();
        statsLines.append(String.format("%-60s", lineDescription));
        float avg = calcIntervalValue(statInterval, StatsAccumulator.StatsMethod.AVG);
        // The average is formatted to two decimals first and then padded to the 15-character
        // column; the update count uses three spaces plus 12 characters to keep the same width.
        statsLines.append(String.format("%15s",String.format("%12.2f",avg)));
        statsLines.append(String.format("   %12s",statInterval.getUpdatesCount()));
        statsLines.append(String.format("%15s",statInterval.getMin()));
        statsLines.append(String.format("%15s",statInterval.getMax()));
        statsLines.append(String.format("%15s",statsAccumulatorResult.getHitCount()));
    }

    /**
     * Records the milliseconds elapsed since startTime, so startTime must come from
     * System.currentTimeMillis. With only the type name as key, the value ends up in the general,
     * application-less section.
     */
    public void reportTime(MobileStatsType statsType, long startTime) {
        statsAccumulator.addToStats(statsType.name(), (System.currentTimeMillis() - startTime));
    }

    public void reportValue(MobileStatsType statsType, long value) {
        statsAccumulator.addToStats(statsType.name(), value);
    }

    /**
     * Keyed by type and the collector's application identifier, so the value shows in that
     * application's row and is merged into the summary.
     */
    public void reportValue(DataCollectorKey key, MobileStatsType statsType, long value) {
        statsAccumulator.addToStats(MobileStatsKey.toNormalizedString(key, statsType), value);
    }

    public void reportTime(DataCollectorKey key, MobileStatsType statsType, long startTime) {
        statsAccumulator.addToStats(MobileStatsKey.toNormalizedString(key, statsType), System.currentTimeMillis() - startTime);
    }

    /**
     * Creates a type's summary entry the first time it appears, then merges each application's
     * intervals into it and adds up hit counts, so a type reported by three apps yields one
     * summary row.
     */
    private void updateSummaryStats(Map<MobileStatsType, AccumulativeStatsResult> summaryStats, MobileStatsType statsType, StatsAccumulatorResult statsAccumulatorResult) {
        AccumulativeStatsResult summaryStatResult = summaryStats.get(statsType);
        if (summaryStatResult == null) {
            summaryStatResult = new AccumulativeStatsResult();
            summaryStats.put(statsType, summaryStatResult);
        }
        summaryStatResult.update(statsAccumulatorResult.getIntervals());
        summaryStatResult.setHitCount(summaryStatResult.getHitCount() + statsAccumulatorResult.getHitCount());
    }


    /**
     * Per-application rows split by stats method; types whose method is neither AVG nor SUM are
     * dropped. The public class and its implicit no-argument constructor let the lazy map's
     * instantiate factory create one on first lookup.
     */
    public static class AppStats {
        private Map<MobileStatsType, StatsAccumulatorResult> avgStats = new TreeMap<MobileStatsType, StatsAccumulatorResult>();
        private Map<MobileStatsType, StatsAccumulatorResult> sumStats = new TreeMap<MobileStatsType, StatsAccumulatorResult>();

        public void addStats(MobileStatsType statsType, StatsAccumulatorResult statsAccumulatorResult) {
            switch (statsType.getStatsMethod()) {
                case AVG:
                    avgStats.put(statsType, statsAccumulatorResult);
                    break;
                case SUM:
                    sumStats.put(statsType, statsAccumulatorResult);
                    break;
            }
        }
    }
}
