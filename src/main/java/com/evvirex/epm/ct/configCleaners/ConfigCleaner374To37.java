/*
 * Cleaner registered for VERSION3_7. It rebuilds a configuration that keeps only the monitors the
 * MonitorConfigurationService says the agent supports, and within each, only the attributes and
 * contextuals whose type ids appear in the application type's sets. Unlike the BaseConfigCleaner
 * subclasses, it drops no activities, applies no monitor-name rule and checks monitor contextuals
 * against getApplicationContextuals(). The agentVersion field is set at the start of each clean
 * call and read by the rest of that call.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.ApplicationTypeAttributes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigCleaner374To37 implements ConfigCleaner {

	private static final Logger logger = Logger.getLogger(ConfigCleaner374To37.class);


    /**
     * Overwritten at the start of each clean call and read by the service calls that follow within
     * it.
     */
    private KnownNames.AGENT_VERSION agentVersion;
    private MonitorConfigurationService monitorConfigurationService;
    public ConfigCleaner374To37(MonitorConfigurationService monitorConfigurationService) {
        this.monitorConfigurationService = monitorConfigurationService;
    }
    @Override
    public AgentConfiguration clean(AgentConfiguration agentConfig, KnownNames.AGENT_VERSION agentVersion) {
    	AgentConfiguration returnedAgentConfig = new AgentConfiguration(agentConfig.getAgentConfigurationVersion());
    	this.agentVersion = agentVersion;
    	
    	logger.info("starting to clean config from 3_7_4 to 3_7");
		List<AgentConfiguration.Monitor> monitors = new ArrayList<AgentConfiguration.Monitor>();
    	for (AgentConfiguration.Monitor monitor : agentConfig.getMonitors()) {
    		// Unsupported monitors are dropped without any log entry.
    		boolean isMonitorSupported = monitorConfigurationService.isAgentSupportMonitor(monitor, this.agentVersion);
    		if (isMonitorSupported) {
	          	 AgentConfiguration.Monitor newApplic = new AgentConfiguration.Monitor(monitor.id
            	   , monitor.getAccountId(), monitor.name, monitor.getMonitorType());
	          	 // The monitor configuration is shared by reference with the source monitor, not
	          	 // copied.
	          	 newApplic.monitorConfiguration = monitor.monitorConfiguration;
            	 	
            	 try {
					// If this lookup throws, the whole monitor is skipped and only an error is
					// logged.
					ApplicationTypeAttributes applicationTypeAttributes = monitorConfigurationService.getApplicationTypeAttributes(this.agentVersion, monitor.getApplicationType().getID());
            		
					Set<Integer> monitored = applicationTypeAttributes.getMonitored();
					Set<Integer> contextualsForApplic = applicationTypeAttributes.getApplicationContextuals();
					Set<Integer> contextualsForTrans =  applicationTypeAttributes.getTransactionContextuals();
            		
            		List<AgentConfiguration.Attribute> goodAttributes = new ArrayList<AgentConfiguration.Attribute>();
            		// Example: if monitored is {1, 3} and the monitor holds attributes of type ids
            		// 1, 2 and 3, the type-2 attribute is logged at debug and skipped, leaving
            		// types 1 and 3 in order.
            		for (AgentConfiguration.Attribute attribute : monitor.getAttributes()) {
            			if (!monitored.contains(attribute.attributeType.getID())) {
            				logger.debug("removing monitored attribute "+attribute.id + " from monitor "+monitor.id);
            				continue;
            			}
            			goodAttributes.add(attribute);
            		}
            		newApplic.setAttributes( goodAttributes);
            		List<AgentConfiguration.Contextual> goodContextuals = new ArrayList<AgentConfiguration.Contextual>();
                    for (AgentConfiguration.Contextual attribute : monitor.getContextuals()) {
        					// Monitor contextuals are checked against the application set, while
        					// activity contextuals below use the transaction set.
        					if (  !contextualsForApplic.contains( attribute.attributeType.getID())) {
            					logger.debug("removing contextual attribute "+attribute.attributeType + " from monitor "+monitor.id);
            					continue;
            				}
            				goodContextuals.add(attribute);
            			}
            		
                    newApplic.setContextuals(goodContextuals);
                    int i = 0;
                    // Every activity is kept; only its attributes and contextuals are filtered,
                    // using the same monitored set as the monitor.
                    for ( AgentConfiguration.Activity activity : monitor.getActivities()) {
                    	AgentConfiguration.Activity newActivity = new AgentConfiguration.Activity(activity.id , activity.name, activity.getConfiguration(), newApplic);
                    	// goodAttributes and goodContextuals are reassigned to fresh lists for
                    	// each activity, so the lists already handed to newApplic and to earlier
                    	// activities are not appended to.
                    	goodAttributes = new Vector<AgentConfiguration.Attribute>();
                    	for (AgentConfiguration.Attribute attribute : activity.getAttributes()) {
                			if (  !monitored.contains( attribute.attributeType.getID()  )) {
                				logger.debug("removing monitored attribute "+attribute.id + " from activity "+ activity.id);
                				continue;
                			}
                			goodAttributes.add(attribute);
                		}
                    	newActivity.setAttributes( goodAttributes);
                    	goodContextuals = new ArrayList<AgentConfiguration.Contextual>();
                        for (AgentConfiguration.Contextual attribute : activity.getContextuals()) {
            				if (  !contextualsForTrans.contains( attribute.attributeType.getID())) {
                				logger.debug("removing contextual attribute "+attribute.attributeType + " from activity "+ activity.id);
                				continue;
                			}
                			goodContextuals.add(attribute);
                		}
                        newActivity.setContextuals( goodContextuals);
                        newApplic.addActivity(newActivity);
                    }
                    
                    // The statics go into a new Vector, so the new monitor does not share the
                    // source monitor's collection, only its elements.
                    Vector<AgentConfiguration.DynamicLocalResource> goodStatics = new Vector<AgentConfiguration.DynamicLocalResource>();
                    goodStatics.addAll(monitor.getStatics());
                    newApplic.setStatics(goodStatics);
                    monitors.add(newApplic);
				} catch (MonitorConfigurationException e) {
					logger.error("unexpected error - can't get attributes for monitor type " + monitor.getApplicationType());
				}
    		}
    	}
    	returnedAgentConfig.setMonitors(monitors);
       	 // Local resources are not filtered; each is rebuilt from its id and name only.
       	 List<AgentConfiguration.LocalResource> goodLocalResources = new ArrayList<AgentConfiguration.LocalResource> ();
         for (AgentConfiguration.LocalResource localResource : agentConfig.getLocalResources()) {
        	 AgentConfiguration.LocalResource newLR = new 

        	 AgentConfiguration.
        	 LocalResource(localResource.getId(), localResource.getName());
        	 goodLocalResources.add(newLR);
         }
         returnedAgentConfig.setLocalResources(goodLocalResources);
    	return returnedAgentConfig;
    }
}
