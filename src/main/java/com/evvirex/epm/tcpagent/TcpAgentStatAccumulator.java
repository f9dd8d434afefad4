/*
 * Sets up the default agent-request statistics accumulator for TCP agents. It passes the reporter
 * registry, the statistics accumulator, the title "Tcp Agent Statistics" and this class's logger
 * to the superclass.
 */
package com.evvirex.epm.tcpagent;

import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.epm.core.AgentRequestsStatDefaultAccumulator;
import com.evvirex.system.common.stat.StatsReporterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpAgentStatAccumulator extends AgentRequestsStatDefaultAccumulator {

  private static Logger LOG = LoggerFactory.getLogger(TcpAgentStatAccumulator.class);

  public TcpAgentStatAccumulator(StatsReporterRegistry statsReporterRegistry, StatsAccumulator statsAccumulator) {
    super(statsReporterRegistry, statsAccumulator, "Tcp Agent Statistics", LOG);
  }

 
}
