/* Stand-in for the platform's agent configuration mode: the mode an operator sets for an agent (written from its callers). */
package com.evvirex.common.model.agent;

public enum AgentConfigurationMode {
    Active(0),
    Stopped(1),
    Disabled(2);

    private final int windowsAgentConfigValue;

    AgentConfigurationMode(int windowsAgentConfigValue) {
        this.windowsAgentConfigValue = windowsAgentConfigValue;
    }

    /**
     * The value of AgentMode in a Windows agent configuration.
     */
    public int getWindowsAgentConfigValue() {
        return windowsAgentConfigValue;
    }
}
