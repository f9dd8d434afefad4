/*
 * Holds one cleaner per agent version and runs a chain of them to bring a configuration down to a
 * target version. The constructor registers the four specific cleaners, then gives each Windows
 * agent version that has none a GenericConfigCleaner. cleanConfiguration gets the shared instance,
 * collects the cleaners for the versions that KnownNames.AGENT_VERSION.getBiggerOrEqual returns
 * for the target, and feeds each cleaner's output into the next. The chain for each target version
 * is computed once and kept in versionCleaners.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.common.monitors.MonitorConfigurationServiceFactory;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigCleanersRepository {
	private static final Logger LOG = Logger.getLogger(ConfigCleanersRepository.class);


	 /**
	  * Keyed by the version a cleaner is registered under; the specific entries are put first so
	  * that the generic fill-in loop does not replace them.
	  */
	 private Map<KnownNames.AGENT_VERSION, ConfigCleaner> versionCleaner;

	private Map<KnownNames.AGENT_VERSION, Collection<ConfigCleaner>> versionCleaners = new HashMap<KnownNames.AGENT_VERSION, Collection<ConfigCleaner>>();

	private static ConfigCleanersRepository instance = null;

	/**
	 * Created on the first call and reused afterwards, so the chain cache is shared by every
	 * cleanConfiguration call.
	 */
	public static ConfigCleanersRepository getInstance() {
		if (instance == null)
			instance = new ConfigCleanersRepository();
		return instance;
	}

	public ConfigCleanersRepository() {
		versionCleaner = new HashMap<KnownNames.AGENT_VERSION, ConfigCleaner>();

		MonitorConfigurationService monitorConfigurationService = MonitorConfigurationServiceFactory.getMonitorConfigurationService();

		versionCleaner.put(KnownNames.AGENT_VERSION.VERSION3_7, new ConfigCleaner374To37(monitorConfigurationService));
		versionCleaner.put(KnownNames.AGENT_VERSION.VERSION5_6, new ConfigCleaner61To60( monitorConfigurationService ));
		versionCleaner.put(KnownNames.AGENT_VERSION.VERSION6_3, new ConfigCleaner70To63( monitorConfigurationService ));
		versionCleaner.put(KnownNames.AGENT_VERSION.VERSION7_1, new ConfigCleaner72To71( monitorConfigurationService ));


        for (KnownNames.AGENT_VERSION agentVersion : KnownNames.AGENT_VERSION.getWindowsAgentVersions()) {
            if (versionCleaner.get(agentVersion)==null){
                versionCleaner.put(agentVersion, new GenericConfigCleaner(monitorConfigurationService));
            }
        }
	}

	private Collection<ConfigCleaner> getVersionCleaners(KnownNames.AGENT_VERSION toVersion) {
		Collection<ConfigCleaner> cleaners = versionCleaners.get(toVersion);

        // cache for later calls
		if (cleaners==null){
			cleaners = new ArrayList<ConfigCleaner>();
            versionCleaners.put(toVersion, cleaners);

            // Cleaners are added in the order of this list, which sets the order they run in;
            // versions with no registered cleaner are skipped.
            ImmutableList<KnownNames.AGENT_VERSION> agent_versions =  KnownNames.AGENT_VERSION.getBiggerOrEqual(toVersion, true);
            for (KnownNames.AGENT_VERSION agent_version : agent_versions) {
                ConfigCleaner cleaner = versionCleaner.get(agent_version);
                if (cleaner!=null){
                    cleaners.add(cleaner);
                }
            }
        }
		return cleaners;
	}

	/**
	 * Clean the agentConfiguration and returns cleaned agent configuration
	 */
	public static AgentConfiguration cleanConfiguration(AgentConfiguration agentConfiguration, KnownNames.AGENT_VERSION toVersion) {
		if (LOG.isTraceEnabled())
		LOG.trace("entering cleanConfiguration:agentConfiguration" + agentConfiguration+" toVersion:"+toVersion);
		AgentConfiguration currConfiguration = agentConfiguration;
		
		Collection<ConfigCleaner> configCleaners = getInstance().getVersionCleaners(toVersion);
		
		for (ConfigCleaner configCleaner : configCleaners) {
			// Every cleaner receives the target version, not the version it is registered under,
			// and works on the previous cleaner's result; with no cleaners, the input is returned
			// unchanged.
			currConfiguration = configCleaner.clean(currConfiguration, toVersion);
		}

		if (LOG.isTraceEnabled())
		LOG.trace("exiting cleanConfiguration:currConfiguration" + currConfiguration);
		return currConfiguration;
	}
}
