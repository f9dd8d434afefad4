/*
 * Event raised when an HTTP agent disconnects, stamped with the time it was created.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class HttpAgentDisconnectedEvent extends ContextedEventImpl {

    public HttpAgentDisconnectedEvent(AgentContext agentContext) {
        super(agentContext, System.currentTimeMillis());
    }

    public HttpAgentDisconnectedEvent(AgentContext context, int globalEPID) {
        // The string ID is the plain decimal ID, so 42 gives "42".
        super(context, System.currentTimeMillis(), globalEPID, String.valueOf(globalEPID));
    }

}
