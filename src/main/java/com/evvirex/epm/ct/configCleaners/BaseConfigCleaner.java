/*
 * Rebuilds an agent configuration for a target agent version, keeping only what that version
 * accepts. clean walks each monitor and asks shouldFilterMonitor whether to keep it. It then looks
 * up the application type's id sets through the MonitorConfigurationService and copies over only
 * the attributes and contextuals whose type ids are in those sets. Activities pass through
 * setActivities, where the subclass hook shouldFilterActivity drops some before their attributes
 * and contextuals are filtered the same way. The result is a new AgentConfiguration made of new
 * Monitor, Activity and LocalResource objects; monitor configuration and statics are passed over
 * by reference.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.ApplicationTypeAttributes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConfigCleaner implements ConfigCleaner{
    private static Logger LOG = LoggerFactory.getLogger(BaseConfigCleaner.class);

    /**
     * Source of both the per-version monitor support check and the per-application-type id sets;
     * clean and shouldFilterMonitor call it without a null check.
     */
    private MonitorConfigurationService monitorConfigurationService;

    protected BaseConfigCleaner(MonitorConfigurationService monitorConfigurationService) {
        this.monitorConfigurationService = monitorConfigurationService;
    }

    @Override
    public AgentConfiguration clean(AgentConfiguration agentConfig, KnownNames.AGENT_VERSION agentVersion){
        LOG.info("starting to clean config for agent version {}", agentVersion);
        // Only the configuration version is carried into the new object; monitors and local
        // resources are set below after filtering.
        AgentConfiguration returnedAgentConfig = new AgentConfiguration(agentConfig.getAgentConfigurationVersion());

        Collection<AgentConfiguration.Monitor> monitors = new ArrayList<AgentConfiguration.Monitor>();
        for (AgentConfiguration.Monitor monitor : agentConfig.getMonitors()) {
            // shouldFilterMonitor returns true when the monitor is to be kept, so a false result
            // sends it to the else branch and drops it.
            boolean isAgentSupportMonitor = shouldFilterMonitor(monitor, agentVersion);
            if (LOG.isDebugEnabled())
                LOG.debug("agent version {} support monitor {} {} -  {}", agentVersion,
                        monitor.getId(), monitor.getName(), isAgentSupportMonitor );
            if (isAgentSupportMonitor){
                // The copy starts without attributes, contextuals or activities, so only the
                // filtered ones below get attached.
                AgentConfiguration.Monitor newMonitor = new AgentConfiguration.Monitor(monitor.getId()
                        , monitor.getAccountId(), monitor.getName(), monitor.getMonitorType());
                newMonitor.setMonitorConfiguration(monitor.getMonitorConfiguration());

                try {
                    // The id sets depend on both the agent version and the monitor's application
                    // type id. If this lookup or setActivities throws, the half-built newMonitor
                    // is discarded and the monitor is left out of the result, with only an error
                    // logged.
                    ApplicationTypeAttributes applicationTypeAttributes = monitorConfigurationService.getApplicationTypeAttributes(agentVersion, monitor.getApplicationType().getID());
                    // Example: if getMonitored() is {1, 3} and the monitor has attributes of type
                    // ids 1, 2 and 3, the attributes of types 1 and 3 are kept in their original
                    // order.
                    ImmutableList<AgentConfiguration.Attribute> filterAttributes = filterMonitorAttributes(monitor, applicationTypeAttributes.getMonitored());
                    newMonitor.setAttributes(filterAttributes);

                    // Monitor-level contextuals are checked against getContextuals(), while
                    // activity contextuals in setActivities use getTransactionContextuals().
                    ImmutableList<AgentConfiguration.Contextual> filteredContextuals = filterMonitorContextuals(monitor, applicationTypeAttributes.getContextuals());
                    newMonitor.setContextuals(filteredContextuals);

                    this.setActivities(monitor.getActivities(), newMonitor, applicationTypeAttributes );

                    newMonitor.setStatics(monitor.getStatics());
                    monitors.add(newMonitor);
                } catch (MonitorConfigurationException e) {
                    LOG.error("unexpected error - can't get attributes for application type " + monitor.getApplicationType());
                }
            } else{
                LOG.info("filtering monitor [{}-{}] from type [{}] since its not supported by agent version", monitor.getId(), monitor.getName(), monitor.getMonitorType().name());
            }
        }
        returnedAgentConfig.setMonitors(monitors);

        // Local resources are not filtered; each is rebuilt from its id and name only.
        List<AgentConfiguration.LocalResource> goodLocalResources = new ArrayList<AgentConfiguration.LocalResource>();
        for (AgentConfiguration.LocalResource localResource : agentConfig.getLocalResources()) {
            AgentConfiguration.LocalResource newLR = new AgentConfiguration.LocalResource(localResource.getId(), localResource.getName());
            goodLocalResources.add(newLR);
        }
        returnedAgentConfig.setLocalResources(goodLocalResources);


        LOG.info("configurationn cleaning finished");
        return returnedAgentConfig;
    }

    /**
     * Returns true when the monitor should be kept. The service's support check comes first; then,
     * for agent versions at or above 8.0, an EventLog monitor whose name starts with "Reliability
     * Grade" (case-sensitive) is dropped. Example: an EventLog monitor named "Reliability Grade
     * Errors" sent to version 8.0 yields false even if the service reported it supported.
     */
    protected boolean shouldFilterMonitor(AgentConfiguration.Monitor monitor, KnownNames.AGENT_VERSION agentVersion) {
        boolean isAgentSupportMonitor = monitorConfigurationService.isAgentSupportMonitor(monitor, agentVersion);
        if (agentVersion.isBiggerOrEqual(KnownNames.AGENT_VERSION.VERSION8_0)){
            // from agent v8.0 on, Reliability Grade event log monitors are not sent
            if (monitor.getMonitorType().equals(MonitorType.EventLog)
                    && monitor.getName().startsWith("Reliability Grade")){
                isAgentSupportMonitor = false;
            }
        }
        return isAgentSupportMonitor;
    }

    /**
     * Attaches to newMonitor each activity that the subclass does not filter. Its attributes are
     * filtered by the monitored set and its contextuals by the transaction contextual set. The new
     * activity's monitor is newMonitor, while the log line for a dropped activity still reads the
     * original monitor.
     */
    private void setActivities(Collection<AgentConfiguration.Activity> activities, AgentConfiguration.Monitor newMonitor, ApplicationTypeAttributes applicationTypeAttributes)
            throws MonitorConfigurationException {
        for (AgentConfiguration.Activity activity : activities) {
            boolean shouldFilterActivity = shouldFilterActivity(activity);

            if (shouldFilterActivity) {
                LOG.info("Activity [{}-{}] from monitor [{}-{}] is filtered ", activity.getId(), activity.getName(), activity.getMonitor().getId(), activity.getMonitor().getName());
                continue;
            }

            AgentConfiguration.Activity newActivity = new AgentConfiguration.Activity(activity.id
             , activity.getName()
             , activity.getConfiguration()
            , newMonitor);

            newActivity.setAttributes(filterActivityAttributes(activity, applicationTypeAttributes.getMonitored()));
            newActivity.setContextuals(filterActivityContextuals(activity, applicationTypeAttributes.getTransactionContextuals()));

            newMonitor.addActivity(newActivity);
        }
    }

    /**
     * Version-specific hook: return true to drop the activity, with all of its attributes and
     * contextuals, from the cleaned monitor.
     */
    protected abstract boolean shouldFilterActivity(AgentConfiguration.Activity activity);

    private ImmutableList<AgentConfiguration.Contextual> filterActivityContextuals(AgentConfiguration.Activity activity, Set<Integer> contextualsForTrans) {
        return filterContextuals(activity.getContextuals(), contextualsForTrans);
    }

    private ImmutableList<AgentConfiguration.Contextual> filterMonitorContextuals(AgentConfiguration.Monitor monitor, Set<Integer> applicationContextuals) {
        return filterContextuals(monitor.getContextuals(), applicationContextuals);
    }

    private ImmutableList<AgentConfiguration.Attribute> filterMonitorAttributes(AgentConfiguration.Monitor monitor, final Set<Integer> monitored) {
        return filterAttributes(monitor.getAttributes(), monitored);
    }


    private ImmutableList<AgentConfiguration.Attribute> filterActivityAttributes(AgentConfiguration.Activity activity
            , final Set<Integer> monitored) {
        return filterAttributes(activity.getAttributes(), monitored);
    }

    /**
     * Copies the input into a new list, then keeps each attribute whose attributeType id is in
     * monitored; order is kept and the result is an ImmutableList. An empty input or an empty
     * monitored set yields an empty list.
     */
    private ImmutableList<AgentConfiguration.Attribute> filterAttributes(Collection<AgentConfiguration.Attribute> attributes, final Set<Integer> monitored) {
        return FluentIterable.from(Lists.newArrayList(attributes)).filter(new Predicate<AgentConfiguration.Attribute>() {
                                                                              @Override
                                                                              public boolean apply(AgentConfiguration.Attribute attribute) {
                                                                                  return monitored.contains(attribute.attributeType.getID());
                                                                              }
                                                                          }
        ).toList();
    }

    /**
     * Same filtering as filterAttributes, applied to contextuals by their attributeType id.
     */
    private ImmutableList<AgentConfiguration.Contextual> filterContextuals(Collection<AgentConfiguration.Contextual> contextuals, final Set<Integer> supportedContextuals) {

        return FluentIterable.from(Lists.newArrayList(contextuals)).filter(new Predicate<AgentConfiguration.Contextual>() {
                                                                               @Override
                                                                               public boolean apply(AgentConfiguration.Contextual o) {
                                                                                   return supportedContextuals.contains(o.attributeType.getID());
                                                                               }
                                                                           }
        ).toList();
    }
}
