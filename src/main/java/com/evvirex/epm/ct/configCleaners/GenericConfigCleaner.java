/*
 * Keeps every activity, so only BaseConfigCleaner's monitor, attribute and contextual filtering
 * applies; the repository assigns it to Windows agent versions that have no specific cleaner.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;

/**
 * Generic config cleaner - it doesn't filter any activity.
 */
public class GenericConfigCleaner extends BaseConfigCleaner {
    public GenericConfigCleaner(MonitorConfigurationService monitorConfigurationService) {
        super(monitorConfigurationService);
    }

    @Override
    protected boolean shouldFilterActivity(AgentConfiguration.Activity activity) {
        return false;
    }
}
