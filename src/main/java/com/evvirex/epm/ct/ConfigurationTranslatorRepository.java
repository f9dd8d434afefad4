/*
 * Maps agent versions to translators, all built in the constructor. Windows versions get one from
 * the generic factory, using the given template repository and monitor service, and Mac versions
 * get a Mac translator. A lookup for a version in neither list returns null. A version in both
 * lists keeps the Mac entry, since that one is put second.
 */
package com.evvirex.epm.ct;

import com.evvirex.common.agent.configuration.AgentConfigurationTemplatesRepositoryDAO;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationTranslatorRepository {
	Map<KnownNames.AGENT_VERSION, ConfigurationTranslator> translators =
			new HashMap<>();

	public ConfigurationTranslatorRepository(AgentConfigurationTemplatesRepositoryDAO agentConfigurationRepository,
											 MonitorConfigurationService monitorConfigurationService) {

		for (KnownNames.AGENT_VERSION agentVersion : KnownNames.AGENT_VERSION.getWindowsAgentVersions()) {
			translators.put(agentVersion,
					new GenericConfigurationTranslatorFactory().getConfigurationTranslator(agentVersion,
							agentConfigurationRepository, monitorConfigurationService));
		}

		for (KnownNames.AGENT_VERSION agentVersion : KnownNames.AGENT_VERSION.getMacAgentVersions()) {
			translators.put(agentVersion,
					new MacConfigurationTranslator());
		}
	}

	public ConfigurationTranslator getConfigurationTranslator(KnownNames.AGENT_VERSION agentVersion) {
		return translators.get(agentVersion);
	}
}
