/* Stand-in for the platform's monitor configuration service, over the attribute catalogues of some agent versions (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Map;
import java.util.TreeSet;

class MonitorConfigurationServiceImpl implements MonitorConfigurationService {

    private final Map<KnownNames.AGENT_VERSION, Map<ApplicationType, ApplicationTypeAttributes>> catalogues;

    /**
     * @param catalogues per agent version, the attributes of the application types it supports
     */
    MonitorConfigurationServiceImpl(Map<KnownNames.AGENT_VERSION, Map<ApplicationType, ApplicationTypeAttributes>> catalogues) {
        this.catalogues = catalogues;
    }

    @Override
    public Iterable<KnownNames.AGENT_VERSION> getSupportedAgentVersion() {
        return catalogues.keySet();
    }

    @Override
    public ApplicationTypeAttributes getApplicationTypeAttributes(KnownNames.AGENT_VERSION agentVersion, int applicationTypeId)
            throws MonitorConfigurationException {
        Map<ApplicationType, ApplicationTypeAttributes> catalogue = catalogues.get(agentVersion);
        if (catalogue == null) {
            throw new MonitorConfigurationException("no attribute catalogue for agent version " + agentVersion);
        }
        for (Map.Entry<ApplicationType, ApplicationTypeAttributes> entry : catalogue.entrySet()) {
            if (entry.getKey().getID() == applicationTypeId) {
                return entry.getValue();
            }
        }
        return new ApplicationTypeAttributes(new TreeSet<Integer>(), new TreeSet<Integer>(), new TreeSet<Integer>());
    }

    @Override
    public boolean isAgentSupportMonitor(AgentConfiguration.Monitor monitor, KnownNames.AGENT_VERSION agentVersion) {
        Map<ApplicationType, ApplicationTypeAttributes> catalogue = agentVersion == null ? null : catalogues.get(agentVersion);
        return catalogue != null && catalogue.containsKey(monitor.getApplicationType());
    }

    @Override
    public boolean isMacSupportMonitor(AgentConfiguration.Monitor monitor) {
        return monitor.getApplicationType() == ApplicationType.Mac;
    }

    @Override
    public boolean isMobileSupportMonitor(AgentConfiguration.Monitor monitor) {
        return monitor.getApplicationType() == ApplicationType.Mobile;
    }
}
