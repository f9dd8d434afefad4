/*
 * Drops every activity whose XML text contains ux:uxevent or xgen:procEvent anywhere as a plain
 * substring; all other cleaning comes from BaseConfigCleaner.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;

import org.apache.commons.lang.StringUtils;

public class ConfigCleaner70To63 extends BaseConfigCleaner {


    public ConfigCleaner70To63(MonitorConfigurationService monitorConfigurationService) {
        super(monitorConfigurationService);
    }


    @Override
    protected boolean shouldFilterActivity(AgentConfiguration.Activity activity) {
        // The activity's configuration must be non-null. A null or empty XML leaves shouldFilter
        // false, so the activity is kept.
        AgentConfiguration.ActivityConfiguration configuration = activity.getConfiguration();
        boolean shouldFilter = false;

        // filter activities whose XML uses ux:uxevent or xgen:procEvent
        if (!StringUtils.isEmpty(configuration.getXmlFile())) {
            String activityXML = configuration.getXmlFile();
            // Example: XML that holds a single xgen:procEvent element anywhere, among any others,
            // is filtered.
            shouldFilter = activityXML.contains("ux:uxevent") || activityXML.contains("xgen:procEvent");
        }
        return shouldFilter;
    }
}
