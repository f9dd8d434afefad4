/*
 * Lists the states of an HTTP agent's state machine and maps an agent's configuration mode onto
 * one of them.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.model.agent.AgentState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum HttpAgentContextState {
    AwaitingRegistration,
    Registered,
    AwaitingConfiguration,
    Active,
    Stopped,
    Disabled;
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentContextState.class);
    /**
     * A null agentState, or any mode other than Active, Stopped or Disabled, falls out of the
     * switch to the warning and yields Active; for example, a null argument returns Active.
     */
    public static HttpAgentContextState getStateByAgentState(AgentState agentState) {
        if ( agentState != null) {
            switch (agentState.getAgentConfigurationMode()) {
                case Active:
                    return Active;
                case Stopped:
                    return  Stopped;
                case Disabled:
                    return Disabled;
            }
        }

        LOG.warn("AgentState is null or unknown agent configuration mode , returning Active as default HttpAgentContextState");
        return Active;
    }
}
