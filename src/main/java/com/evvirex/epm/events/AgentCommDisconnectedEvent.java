/*
 * Event raised when an agent's communication is disconnected, carrying the time it was created and
 * an endpoint ID.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class AgentCommDisconnectedEvent extends ContextedEventImpl {

    public AgentCommDisconnectedEvent(AgentContext agentContext) {
        super(agentContext, System.currentTimeMillis());
    }

    public AgentCommDisconnectedEvent(AgentContext context, int globalEPID) {
        // The string ID is the plain decimal ID, so 42 gives "42", unlike AgentConnectedEvent.
        super(context, System.currentTimeMillis(), globalEPID, String.valueOf(globalEPID));
    }
}
