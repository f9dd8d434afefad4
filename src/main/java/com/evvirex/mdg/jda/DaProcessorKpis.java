/*
 * Holds four utilization KPIs for a DA processor, all registered on the given collector with a
 * five-minute period and sized by threadCount. The fields are public and final so that processing
 * code can record into them directly.
 */
package com.evvirex.mdg.jda;

import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.values.UtilizationKpi;

import java.util.concurrent.TimeUnit;

public class DaProcessorKpis {
	public final UtilizationKpi processing;
	public final UtilizationKpi eventJsonParsing;
	public final UtilizationKpi eventProcessing;
	public final UtilizationKpi timer;

	public DaProcessorKpis(KpiCollector collector, String daType, int threadCount) {
		// processing is the top-level KPI, named "ALL_" plus daType. The other three are level-2
		// breakdowns named by prefix plus daType; for example, daType "X" gives "TIMER_X".
		this.processing = collector.register(5, TimeUnit.MINUTES, new UtilizationKpi(KpiModule.EPM_DA, KpiType.PROCESSING_UTILIZATION, "ALL_" + daType, threadCount));
		this.eventJsonParsing = collector.register(5, TimeUnit.MINUTES, new UtilizationKpi(KpiModule.EPM_DA, KpiType.PROCESSING_UTILIZATION_LEVEL_2, "JSON_PARSING_" + daType, threadCount));
		this.eventProcessing = collector.register(5, TimeUnit.MINUTES, new UtilizationKpi(KpiModule.EPM_DA, KpiType.PROCESSING_UTILIZATION_LEVEL_2, "EVENT_" + daType, threadCount));
		this.timer = collector.register(5, TimeUnit.MINUTES, new UtilizationKpi(KpiModule.EPM_DA, KpiType.PROCESSING_UTILIZATION_LEVEL_2, "TIMER_" + daType, threadCount));
	}
}
