/* Stand-in for the platform's configuration parameters of an agent endpoint (Windows or Mac) (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.KnownNames;

import java.util.SortedSet;

/**
 * Adds the agent version and the super sets: the configuration id, the enabled monitors configuration id
 * and the enabled monitors with their enabled activities.
 */
public abstract class AgentEpConfigParams extends EpConfigParams {
    private static final long serialVersionUID = 1L;

    private KnownNames.AGENT_VERSION agentVersion;
    private EpConfigSuperSets superSets;

    protected AgentEpConfigParams(int agentConfigVersion, int epId, KnownNames.AGENT_VERSION agentVersion,
                                  EpConfigSuperSets superSets) {
        super(agentConfigVersion, epId);
        this.agentVersion = agentVersion;
        this.superSets = superSets;
    }

    /**
     * @return the agent version, or null when it is not known yet
     */
    public KnownNames.AGENT_VERSION getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(KnownNames.AGENT_VERSION agentVersion) {
        this.agentVersion = agentVersion;
    }

    public int getConfigId() {
        return superSets.getConfigId();
    }

    public int getEnabledMonitorsConfigId() {
        return superSets.getEnabledMonitorsConfigId();
    }

    public SortedSet<Integer> getEnabledMonitorIds() {
        return superSets.getEnabledMonitorIds();
    }

    public boolean containsActivity(int activityId) {
        return superSets.containsActivity(activityId);
    }

    @Override
    public String toString() {
        return super.toString() + "[agentVersion=" + agentVersion + ", " + superSets + "]";
    }
}
