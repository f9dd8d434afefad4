/* Stand-in for the platform's monitor configuration service: which attributes each application type has and which monitors each agent kind supports (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.wellknownplaces.KnownNames;

public interface MonitorConfigurationService {

    /**
     * @return the agent versions this service has attribute catalogues for
     */
    Iterable<KnownNames.AGENT_VERSION> getSupportedAgentVersion();

    /**
     * @return the attributes of the application type for that agent version (empty sets for an
     * application type the version's catalogue does not list)
     * @throws MonitorConfigurationException when the service has no catalogue for the agent version
     */
    ApplicationTypeAttributes getApplicationTypeAttributes(KnownNames.AGENT_VERSION agentVersion, int applicationTypeId)
            throws MonitorConfigurationException;

    /**
     * @return whether the catalogue of that agent version lists the monitor's application type
     */
    boolean isAgentSupportMonitor(AgentConfiguration.Monitor monitor, KnownNames.AGENT_VERSION agentVersion);

    boolean isMacSupportMonitor(AgentConfiguration.Monitor monitor);

    boolean isMobileSupportMonitor(AgentConfiguration.Monitor monitor);
}
