/* Stand-in for the platform's configuration parameters of one endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent configuration version an endpoint is to work with, and its operational parameters (agent
 * state, log level...).
 */
public abstract class EpConfigParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private int agentConfigVersion;
    private int epId;
    private Map<EpOperationalParam, Object> operationalParams = new HashMap<>();

    protected EpConfigParams(int agentConfigVersion, int epId) {
        this.agentConfigVersion = agentConfigVersion;
        this.epId = epId;
    }

    public int getAgentConfigVersion() {
        return agentConfigVersion;
    }

    public int getEpId() {
        return epId;
    }

    /**
     * @return the live map; AGENT_STATE holds an AgentState, AGENT_LOG_LEVEL an AgentLogLevel
     */
    public Map<EpOperationalParam, Object> getOperationalParams() {
        return operationalParams;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[epId=" + epId + ", agentConfigVersion=" + agentConfigVersion
                + ", operationalParams=" + operationalParams + "]";
    }
}
