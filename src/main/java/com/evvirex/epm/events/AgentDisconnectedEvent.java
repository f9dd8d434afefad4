/*
 * Event raised when an agent disconnects, keeping the configuration ID the context held at that
 * moment.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class AgentDisconnectedEvent extends ContextedEventImpl {

    private int configurationProfileID;

    public AgentDisconnectedEvent(AgentContext agentContext, long timestamp) {
        super(agentContext, timestamp);
        // Read once here, so later changes to the context's configuration ID are not seen by
        // getConfigurationProfileID.
        this.configurationProfileID = agentContext.getConfigId();
    }

    public int getConfigurationProfileID() {
        return configurationProfileID;
    }

}
