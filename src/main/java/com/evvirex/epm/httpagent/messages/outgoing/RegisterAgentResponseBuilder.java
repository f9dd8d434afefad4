/*
 * Answers a RegisterAgent request with the endpoint's agent state once registration has finished.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.HttpAgentContextState;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterAgentResponseBuilder implements ResponseMessageBuilder<RegisterAgentMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(RegisterAgentResponseBuilder.class);

	@Override
	public OutgoingMessage build (HttpAgentContext context, RegisterAgentMessage message)
	{
		LOG.trace("Enter build()::");
		OutgoingRegisterAgentMessage registerAgentMessage = null;

		// Both checks must pass: an endpoint id of 0 or below, or the AwaitingRegistration state,
		// yields null, so the agent gets no RegisterAgent reply on that call.
		if( context.getEpID() > 0 && context.getState().equals(HttpAgentContextState.AwaitingRegistration) == false)
		{
			registerAgentMessage = new OutgoingRegisterAgentMessage(context.getEpID(), context.getAgentState());
		}

		LOG.trace("Exit build()::{}", registerAgentMessage);
		return registerAgentMessage;
	}

}
