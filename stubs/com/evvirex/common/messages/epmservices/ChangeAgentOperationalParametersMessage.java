/* Stand-in for the platform's ChangeAgentOperationalParametersMessage: asks EPM services to change the operational parameters of endpoints' agents (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.model.agent.AgentState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ChangeAgentOperationalParametersMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Integer> epIds;
    private AgentState agentState;
    private AgentLogLevel agentLogLevel;
    private byte[] logConfig;

    private ChangeAgentOperationalParametersMessage() {
    }

    /**
     * A null parameter is left unchanged.
     */
    public ChangeAgentOperationalParametersMessage(Set<Integer> epIds, AgentState agentState, AgentLogLevel agentLogLevel, byte[] logConfig) {
        this.epIds = new HashSet<>(epIds);
        this.agentState = agentState;
        this.agentLogLevel = agentLogLevel;
        this.logConfig = logConfig;
    }
}
