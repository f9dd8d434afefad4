/*
 * Event raised when an agent connects, stamped with the time it was created.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class AgentConnectedEvent extends ContextedEventImpl {

    public AgentConnectedEvent(AgentContext context) {
        super(context, System.currentTimeMillis());
    }

    public AgentConnectedEvent(AgentContext agentContext, int globalEPID) {
        // The string ID takes a "/P" prefix, so an ID of 42 gives "/P42".
        super(agentContext, System.currentTimeMillis(), globalEPID,
                "/P" + globalEPID);
    }

}
