/* Stand-in for the platform's agent log level: the level an operator forces on an endpoint's agent (written from its callers). */
package com.evvirex.common.agent;

public enum AgentLogLevel {
    /** The agent keeps the levels its configuration template has. */
    Default(null),
    Trace("TRACE"),
    Debug("DEBUG");

    private final String agentForceLogLevelName;

    AgentLogLevel(String agentForceLogLevelName) {
        this.agentForceLogLevelName = agentForceLogLevelName;
    }

    /**
     * @return the level name written into the agent's logging configuration (null for Default)
     */
    public String getAgentForceLogLevelName() {
        return agentForceLogLevelName;
    }
}
