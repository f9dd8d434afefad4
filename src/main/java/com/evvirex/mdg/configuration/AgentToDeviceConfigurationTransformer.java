package com.evvirex.mdg.configuration;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.core.AgentToServerDAConfigurationTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This transformer class is used in order to enforce business logic which will be used for mobile products
 */
public class AgentToDeviceConfigurationTransformer extends AgentToServerDAConfigurationTransformer {

    /**
     * Monitor filtering is the only behaviour changed here; everything else comes from the
     * server-side transformer.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AgentToDeviceConfigurationTransformer.class);

    public AgentToDeviceConfigurationTransformer(MonitorConfigurationService monitorConfigurationService) {
        super(monitorConfigurationService);
    }

    /**
     * Filters out monitors that are not supported on mobile.
     *
     * @param monitor the monitor to check
     * @return true in case this monitor is supporting mobile
     */
    @Override
    protected boolean isMonitorSupported(AgentConfiguration.Monitor monitor) {
        // Uses the service handed to the superclass constructor, so a monitor is kept only when
        // that service marks it as supported on mobile.
        return monitorConfigurationService.isMobileSupportMonitor(monitor);
    }
}
