package com.evvirex.epm.core.epconfig;

import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.agent.configuration.AgentEpConfigParams;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.SortedSet;

/**
 * Builds and caches the configuration sent to endpoints, and answers lookups against the latest
 * agent configuration.
 */
public interface AgentConfigurationManager
{
	/**
	 * Sends the endpoint its enabled-monitors (activation) list without the full configuration.
	 */
	void createEnabledMonitorsListToEp(int epId, WindowsEpConfigParams configParams);

	/**
	 * Cache only: null when the configuration was not built yet.
	 */
	byte[] getEpConfiguration(KnownNames.AGENT_VERSION agent_version, int configId);

	/**
	 * Cache only: null when the activation list was not built yet.
	 */
	byte[] getEnabledMonitorsConfiguration(int enabledMonitorsConfigId);

	byte[] buildEnabledMonitorsConfiguration(int enabledMonitorsConfigId, SortedSet<Integer> enabledMonitorIds);

	/**
	 * Returns null when the configuration could not be assembled.
	 */
	byte[] buildEpConfiguration(AgentEpConfigParams configParams);

	Integer getGenActivityIdForMonitorId(int monitorId);

	AgentConfigurationActivityMonitoredAttributes getAttributeIdsForActivity(int activityId, KnownNames.AGENT_VERSION agentVersion);
}
