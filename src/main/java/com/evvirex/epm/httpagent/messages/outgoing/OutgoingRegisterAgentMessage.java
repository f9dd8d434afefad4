/*
 * RegisterAgent reply carrying the agent state held for an endpoint, built by
 * RegisterAgentResponseBuilder from the context once the endpoint is registered.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.common.model.agent.AgentState;

public class OutgoingRegisterAgentMessage extends OutgoingMessage
{
	private AgentState agentState;

	public OutgoingRegisterAgentMessage (int epId, AgentState agentState)
	{
		super(epId, OutgoingMessageType.RegisterAgent);
		this.agentState = agentState;
	}

	public AgentState getAgentState ()
	{
		return agentState;
	}

	@Override
	public String toString ()
	{
		return "OutgoingRegisterAgentMessage{" +
				", agentState=" + agentState +
				"} " + super.toString();
	}
}
