/*
 * Event for a disconnected path. Path id 7 gives the label "/P7", which is passed to the base
 * along with the agent context.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class PathDisconnectedEvent extends ContextedEventImpl
{
	public PathDisconnectedEvent(AgentContext agentContext, int pathId)
	{
		super(agentContext, pathId, "/P" + pathId);
	}
}
