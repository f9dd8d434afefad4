/*
 * Lists every DA statistic with its report label and how the accumulator combines samples, by SUM
 * or by AVG. DAStats.report() iterates values() in declaration order, so reordering constants
 * reorders the report rows. Each AVG constant also supplies a count label, printed as an extra row
 * of update counts. The SUM constants use the two-argument constructor, leave that label null and
 * print only a value row.
 */
package com.evvirex.mdg.jda;

import com.evvirex.common.statistics.StatsAccumulator.StatsMethod;

public enum DAStatsType
{
	/**
	 * The first label names the averaged value row and the second names the update-count row.
	 */
	ASYNC_DA_REQ_QUEUE("Async DA Req Queue average waiting time [ms]", "Async DA Req Queue polled request", StatsMethod.AVG),
	DA_CONFIGURE_PROCESSING_TIME("DA: configure average process time [ms]",
			"DA: configure processed requests [number]", StatsMethod.AVG),
	DA_CONFIGURE_FAILED("DA: configure failed requests [number]", StatsMethod.SUM),
	DA_CONFIGURE_ACTIVITY_ERROR("DA: configure failed activities [ms]", StatsMethod.SUM),
	DA_TIMER_TIME("DA: timer time [ms]",
							StatsMethod.SUM),
	DA_TIMER_STATE_MACHINE_TIMERS_TIME("DA: timer state machine timers time [ms]", StatsMethod.SUM),
	DA_TIMER_FAILURES("DA: timer failures [number]", StatsMethod.SUM),
	DA_RECEIVED_JSON_EVENTS("DA: received JSON events [number]", StatsMethod.SUM),
	DA_JSON_PARSING("DA: JSON parsing [ms]", StatsMethod.SUM),
	DA_RECEIVED_APPLICATION_EVENTS("DA: received application events [number]", StatsMethod.SUM),
	DA_PROCESS_EVENT_FAILURES("DA: process event failures [number]", StatsMethod.SUM),
	DA_HANDLING_TIME("DA: handling time [ms]", StatsMethod.SUM),
	DA_STATE_MACHINES_HANDLING_TIME("DA: state machines handling time [ms]", StatsMethod.SUM),
	DA_ACTIVITIES_HANDLING_TIME("DA: activities handling time [ms]", StatsMethod.SUM),
	DA_AVERAGE_EVENT_PROCESSING_TIME("DA: processing time [ms]", "DA: processing time [number]", StatsMethod.AVG),
	TIMED_OUT_STATE_MACHINES("DA: state machines - timed out [number]", StatsMethod.SUM),
	DUMPED_STATE_MACHINES("DA: state machines - dumped [number]", StatsMethod.SUM),
	NUM_OF_STATE_MACHINES("DA: state machines - total [number]", StatsMethod.SUM),
	DA_SENT_REPORTS("DA: sent reports [number]",
							StatsMethod.SUM),
	DA_SENT_REPORTS_ATTRIBUTES("DA: sent reports attrs [number]", StatsMethod.SUM),
	DA_SENT_TUPLES("DA: sent tuples [number]", StatsMethod.SUM),
	DA_DISCARDED_TUPLES("DA: discarded tuples [number]", StatsMethod.SUM),
	DA_SENT_TUPLES_CONTEXTUAL_ATTRIBUTES("DA: sent tuples ctx [number]", StatsMethod.SUM),
	DA_SENT_TUPLES_MONITORED_ATTRIBUTES("DA: sent tuples mon [number]", StatsMethod.SUM);

	private final String			valueDescription;
	private final String			updatesCountDescription;
	private final StatsMethod		statsMethod;

	DAStatsType(String valueDescription, String updatesCountDescription, StatsMethod statsMethod)
	{
		this.valueDescription = valueDescription;
		this.updatesCountDescription = updatesCountDescription;
		this.statsMethod = statsMethod;
	}

	/**
	 * Delegating with a null count description suppresses the count row in DAStats.report().
	 */
	DAStatsType(String valueDescription, StatsMethod statsMethod)
	{
		this(valueDescription, null, statsMethod);
	}

	public String getValueDescription()
	{
		return this.valueDescription;
	}

	public StatsMethod getStatsMethod()
	{
		return this.statsMethod;
	}

	public String getUpdatesCountDescription()
	{
		return updatesCountDescription;
	}

	// stat ID used as the key in the stats accumulator
	public String getId()
	{
		// The constant name is the accumulator key, so renaming a constant changes its key.
		return this.name();
	}
}
