/*
 * Collects DA measurements in a StatsAccumulator keyed by DAStatsType id. Once init() registers
 * it, it renders them as a text table every five minutes. reportTime records milliseconds elapsed
 * since a start time, and reportValue records a raw value. report() walks the stat types in enum
 * order and skips those without interval data. For each remaining type it writes a value row and,
 * where described, an update-count row, with one column per interval.
 */
package com.evvirex.mdg.jda;

import com.evvirex.common.statistics.IntervalStats;
import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.time.TimeManager;

import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAStats implements IStatsReporter
{
	public final static Logger		DA_STATS_LOGGER	= LoggerFactory.getLogger("com.evvirex.mdg_statistics");
	private StatsReporterRegistry statsReporterRegistry;
	private StatsAccumulator statsAccumulator;
	private String[] columnLabels;
	private String reportHeadLine;

	public DAStats(
		StatsReporterRegistry statsReporterRegistry,
		StatsAccumulator statsAccumulator,
		String[] columnLabels, String reportHeadLine)
	{
		this.statsReporterRegistry = statsReporterRegistry;
		this.statsAccumulator = statsAccumulator;
		this.columnLabels = columnLabels;
		this.reportHeadLine = reportHeadLine;
	}

	public void init()
	{
		// we report statistics every 5 minutes
		statsReporterRegistry.registerReporter(this, 5, TimeUnit.MINUTES, DA_STATS_LOGGER);
	}

	@Override
	public StatsReport report()
	{
		StringBuilder statsLines = new StringBuilder();

		// A 60-wide left-aligned label column is followed by one 15-wide column per label,
		// matching the value cells written below.
		statsLines.append(String.format("\n%-60s", "Measurements"));
		for (String label : columnLabels)
		{
			statsLines.append(String.format("%15s", label));
		}
		statsLines.append("\n");

		boolean isStatsExist = false;

		for (DAStatsType mType : DAStatsType.values())
		{
			final SortedSet<IntervalStats> stats = statsAccumulator.computeStats(mType.getId(), mType.getStatsMethod())
				.getIntervals();

			if (IntervalStats.isIntervalStatsEmpty(stats))
			{
				continue;
			}

			isStatsExist = true;

			// Only types built with an updates-count description get this extra row of sample
			// counts.
			if (mType.getUpdatesCountDescription() != null)
			{
				statsLines.append(String.format("%-60s", mType.getUpdatesCountDescription()));
				for (IntervalStats stat : stats)
				{
					statsLines.append(String.format("   %12s", stat.getUpdatesCount()));
				}
				statsLines.append("\n");
			}

			statsLines.append(String.format("%-60s", mType.getValueDescription()));
			for (IntervalStats stat : stats)
			{
				float value = stat.getValue();
				// Values under 0.02, negatives included, print as 0.00 rather than as rounding
				// noise.
				if (value < 0.02)
				{
					value = 0;
				}

				statsLines.append(String.format("%15s", String.format("%12.2f", value)));
			}
			statsLines.append("\n");
		}
		if (!isStatsExist)
		{
			// A null report is returned when no type had any interval data.
			return null;
		}
		else
		{
			return new StatsReport(reportHeadLine, statsLines.toString());
		}
	}

	public void reportTime(DAStatsType statsType, long startTime)
	{
		// The recorded value is now minus startTime: started at 1000 and now 1250 records 250.
		this.statsAccumulator.addToStats(statsType.getId(), TimeManager.currentTimeMillis() - startTime);
	}

	public void reportValue(DAStatsType statsType, long value)
	{
		this.statsAccumulator.addToStats(statsType.getId(), value);
	}

	public String getReportHeadLine()
	{
		return this.reportHeadLine;
	}
}
