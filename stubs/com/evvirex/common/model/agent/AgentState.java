/* Stand-in for the platform's agent state: the mode an operator set, or the mode an agent put itself in (written from its callers). */
package com.evvirex.common.model.agent;

public enum AgentState {
    Active(AgentConfigurationMode.Active),
    Stopped(AgentConfigurationMode.Stopped),
    Disabled(AgentConfigurationMode.Disabled),
    SelfStopped(AgentConfigurationMode.Stopped),
    SelfDisabled(AgentConfigurationMode.Disabled);

    private final AgentConfigurationMode agentConfigurationMode;

    AgentState(AgentConfigurationMode agentConfigurationMode) {
        this.agentConfigurationMode = agentConfigurationMode;
    }

    public AgentConfigurationMode getAgentConfigurationMode() {
        return agentConfigurationMode;
    }
}
