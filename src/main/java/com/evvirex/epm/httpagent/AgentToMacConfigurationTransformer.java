/*
 * Configuration transformer for Mac agents. It reuses the parent's server transformation and
 * changes only which monitors count as supported, by asking the monitor configuration service
 * whether Mac supports each one.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.core.AgentToServerDAConfigurationTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentToMacConfigurationTransformer extends AgentToServerDAConfigurationTransformer
{
    private static Logger LOG = LoggerFactory.getLogger(AgentToMacConfigurationTransformer.class);

    public AgentToMacConfigurationTransformer(MonitorConfigurationService monitorConfigurationService)
    {
        super(monitorConfigurationService);
    }

    /**
     * Replaces the parent's monitor check. monitorConfigurationService is the service passed to
     * the constructor and held by the parent.
     */
    @Override
    protected boolean isMonitorSupported(AgentConfiguration.Monitor monitor)
    {
        return monitorConfigurationService.isMacSupportMonitor(monitor);
    }
}
