/*
 * Drops the activity named exactly "Remote File Share" from HostResources monitors; everything
 * else follows BaseConfigCleaner's filtering.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.MonitorConfigurationService;

public class ConfigCleaner61To60 extends BaseConfigCleaner {

    private static final String FILTERED_ACTIVITY = "Remote File Share";

    public ConfigCleaner61To60(MonitorConfigurationService monitorConfigurationService) {
        super(monitorConfigurationService);
    }

    @Override
    protected boolean shouldFilterActivity(AgentConfiguration.Activity activity) {
        // Both conditions must hold: the owning monitor's type is HostResources, and the name
        // matches case-sensitively.
        return MonitorType.HostResources.equals(activity.getMonitor().getMonitorType())
                && FILTERED_ACTIVITY.equals(activity.getName());
    }
}
