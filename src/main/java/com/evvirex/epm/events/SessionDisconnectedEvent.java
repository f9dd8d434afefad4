/*
 * Event for a disconnected session. Session id 12 gives the label "/S12", which is passed to the
 * base along with the agent context.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class SessionDisconnectedEvent extends ContextedEventImpl
{
	public SessionDisconnectedEvent(AgentContext agentContext, int sessionId)
	{
		super(agentContext, sessionId, "/S" + sessionId);
	}
}
