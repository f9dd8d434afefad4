/* Stand-in for the platform's AbstractProcessingStatsCollector: keeps rows of statistics in an accumulator and builds the report text and KPIs from them (written from its callers). */
package com.evvirex.common.statistics;

import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.kpi.measurements.KpiMeasurement;
import com.evvirex.system.time.TimeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractProcessingStatsCollector<D extends Enum<D> & StatsRow.StatsRowDescriptor> {

    private static final String SEPARATOR = "#";

    private final StatsAccumulator statsAccumulator;
    private final String headline;
    private final StatsRowColumn statsRowColumn;
    private final String keyPrefix;
    private final Map<String, D> descriptorsByName = new ConcurrentHashMap<String, D>();

    public AbstractProcessingStatsCollector(StatsAccumulator statsAccumulator, String headline, StatsRowColumn statsRowColumn) {
        this.statsAccumulator = statsAccumulator;
        this.headline = headline;
        this.statsRowColumn = statsRowColumn;
        // The headline keeps apart the rows of collectors that share one accumulator.
        this.keyPrefix = headline + SEPARATOR;
    }

    protected void addToStats(D descriptor, String id, long value) {
        descriptorsByName.put(descriptor.name(), descriptor);
        statsAccumulator.addToStats(keyPrefix + descriptor.name() + SEPARATOR + (id == null ? "" : id), value);
    }

    protected void addToStats(D descriptor, long value) {
        addToStats(descriptor, null, value);
    }

    /**
     * The KPIs to report for a row, from its first interval; null for none.
     */
    protected abstract List<KpiMeasurement> getKpisForStat(long kpiTime, StatsRow<D> statsRow, IntervalStats statInterval);

    /**
     * Called before the first row of each row type, to write a separator or a section header.
     */
    protected void onStatTypeChange(StringBuilder statsLines, D currentStatsType) {
    }

    /**
     * One row per row type and id that got values in the first interval, ordered by row type,
     * then id. Null when there is no such row.
     */
    protected StatsReport getStatsReport() {
        Map<StatsRow<D>, IntervalStats> rows = new TreeMap<StatsRow<D>, IntervalStats>(new Comparator<StatsRow<D>>() {
            @Override
            public int compare(StatsRow<D> a, StatsRow<D> b) {
                int byType = a.getDescriptor().compareTo(b.getDescriptor());
                if (byType != 0) {
                    return byType;
                }
                String idA = a.getId() == null ? "" : a.getId();
                String idB = b.getId() == null ? "" : b.getId();
                return idA.compareTo(idB);
            }
        });
        for (String key : statsAccumulator.computeStats(StatsAccumulator.StatsMethod.SUM).keySet()) {
            if (!key.startsWith(keyPrefix)) {
                continue;
            }
            String rest = key.substring(keyPrefix.length());
            int separator = rest.indexOf(SEPARATOR);
            D descriptor = separator < 0 ? null : descriptorsByName.get(rest.substring(0, separator));
            if (descriptor == null) {
                continue;
            }
            String id = rest.substring(separator + 1);
            IntervalStats interval = statsAccumulator.computeStats(key, descriptor.getStatsMethod()).getIntervals().first();
            rows.put(new StatsRow<D>(descriptor, id.isEmpty() ? null : id), interval);
        }
        if (rows.isEmpty()) {
            return null;
        }

        long kpiTime = TimeManager.currentTimeMillis();
        List<KpiMeasurement> kpis = new ArrayList<KpiMeasurement>();
        StringBuilder statsLines = new StringBuilder();
        statsLines.append(String.format("\n%-60s", " ")).append(statsRowColumn.header());
        D currentType = null;
        for (Map.Entry<StatsRow<D>, IntervalStats> row : rows.entrySet()) {
            D type = row.getKey().getDescriptor();
            if (type != currentType) {
                onStatTypeChange(statsLines, type);
                currentType = type;
            }
            statsLines.append(String.format("\n%-60s", row.getKey().getDescription()))
                      .append(statsRowColumn.format(row.getValue()));
            List<KpiMeasurement> rowKpis = getKpisForStat(kpiTime, row.getKey(), row.getValue());
            if (rowKpis != null) {
                kpis.addAll(rowKpis);
            }
        }
        return new StatsReport(headline, statsLines.toString(), kpis);
    }
}
