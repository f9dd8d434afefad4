/*
 * Drops activities whose XML has ux:uxevent followed, somewhere later, by a quote directly before
 * one of the listed names; all other cleaning comes from BaseConfigCleaner.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ConfigCleaner72To71 extends BaseConfigCleaner {

    /**
     * Each pattern is used with matches(), which must cover the whole text, so the leading and
     * trailing .* with DOTALL turn it into a search across line breaks. The .+ requires at least
     * one character between ux:uxevent and the quote.
     */
    Pattern[] patterns = new Pattern[]{



    // activities whose XML matches any of these ux:uxevent patterns are filtered
    Pattern.compile(".*ux:uxevent.+\"IeEventDocumentComplete.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"IeEventDocumentCreate.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"IeEventDocumentDownloadComplete.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"IeEventDocumentDestroy.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"html:chrome.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"http:chrome.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"ui:chrome.*", Pattern.DOTALL)
            , Pattern.compile(".*ux:uxevent.+\"wpm:chrome.*", Pattern.DOTALL)
    };


    public ConfigCleaner72To71(MonitorConfigurationService monitorConfigurationService) {
        super(monitorConfigurationService);
    }


    @Override
    protected boolean shouldFilterActivity(AgentConfiguration.Activity activity) {
        AgentConfiguration.ActivityConfiguration configuration = activity.getConfiguration();
        boolean shouldFilter = false;


        String activityXML = configuration.getXmlFile();
        if (!StringUtils.isEmpty(activityXML)) {
            // The first matching pattern returns true; a null or empty XML, or no match at all,
            // returns false. Example: ux:uxevent name="ui:chrome" matches the ui:chrome pattern.
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(activityXML);
                boolean matches = matcher.matches();
                if (matches){
                    return true;
                }
            }
        }
        return shouldFilter;
    }
}
