/*
 * Assembles every reply for one incoming message into an OutgoingMessages collection. A builder
 * chosen by message type runs first, then, for endpoint messages only, each general builder in
 * list order. Null results are skipped, so the collection may be empty but is never null.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.OutgoingMessages;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentResponseBuilder implements ResponseBuilder
{
	private static Logger LOG = LoggerFactory.getLogger(HttpAgentResponseBuilder.class);

	private Map<IncomingMessageType, ResponseMessageBuilder> specificResponseBuilders;
	/**
	 * Shared by all message types, so each of these must accept any IncomingEndpointMessage.
	 */
	private List<ResponseMessageBuilder> generalResponseMessageBuilders;

	public HttpAgentResponseBuilder (Map<IncomingMessageType, ResponseMessageBuilder> specificResponseBuilders, List<ResponseMessageBuilder> generalResponseMessageBuilders)
	{
		this.specificResponseBuilders = specificResponseBuilders;
		this.generalResponseMessageBuilders = generalResponseMessageBuilders;
	}

	@Override
	public OutgoingMessages build (HttpAgentContext context, IncomingMessage message)
	{
		LOG.trace("Enter build():: context[{}], msg[{}", context, message);
		OutgoingMessages outgoingMessages = new OutgoingMessages();

		// The builders are raw types, so each map entry must pair a message type with a builder
		// whose parameter class matches that message, or the call fails with a ClassCastException.
		ResponseMessageBuilder specificResponseBuilder = specificResponseBuilders.get(message.getMessageType());
		if(specificResponseBuilder != null)
		{
			LOG.debug("Got Builder for msg type[{}]", message.getMessageType());
			OutgoingMessage outgoingMessage = specificResponseBuilder.build(context, message);
			if(outgoingMessage != null)
				outgoingMessages.addOutgoingMessage(outgoingMessage);
		}

		// Messages that are not IncomingEndpointMessage get only the type-specific reply.
		if(message instanceof IncomingEndpointMessage)
		{
			for (ResponseMessageBuilder generalResponseMessageBuilder : generalResponseMessageBuilders)
			{
				OutgoingMessage outgoingMessage = generalResponseMessageBuilder.build(context, message);
				if(outgoingMessage != null)
					outgoingMessages.addOutgoingMessage(outgoingMessage);
			}
		}

		LOG.trace("Exit build()::{}", outgoingMessages);
		return outgoingMessages;
	}
}
