/*
 * Stand-in for the platform's next expected agent status: the status code told to an agent when it is
 * identified, from the mode of its state (written from its callers).
 */
package com.evvirex.common.model.agent;

public final class NEXT_EXPECTED_AGENT_STATUS {
    private static final int STOPPED = 1;
    private static final int ACTIVE = 2;
    private static final int DISABLED = 3;

    private NEXT_EXPECTED_AGENT_STATUS() {
    }

    /**
     * Active gives 2, Stopped and SelfStopped give 1, Disabled and SelfDisabled give 3. An unknown (null)
     * state counts as Active.
     */
    public static int getNextExpectedAgentStatusByAgentMode(AgentState agentState) {
        if (agentState == null) {
            return ACTIVE;
        }
        switch (agentState.getAgentConfigurationMode()) {
            case Stopped:
                return STOPPED;
            case Disabled:
                return DISABLED;
            default:
                return ACTIVE;
        }
    }
}
