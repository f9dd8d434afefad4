/*
 * Accumulates HTTP agent request statistics. All behaviour comes from the default accumulator,
 * which this class sets up with the given registry and accumulator, the title "Http Agent
 * Statistics" and its own logger.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.epm.core.AgentRequestsStatDefaultAccumulator;
import com.evvirex.system.common.stat.StatsReporterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentStatAccumulator extends AgentRequestsStatDefaultAccumulator {

	private static Logger LOG = LoggerFactory.getLogger(HttpAgentStatAccumulator.class);

	public HttpAgentStatAccumulator(
			final StatsReporterRegistry statsReporterRegistry,
			final StatsAccumulator statsAccumulator) {
		super(statsReporterRegistry, statsAccumulator, "Http Agent Statistics",LOG);
	}
}
