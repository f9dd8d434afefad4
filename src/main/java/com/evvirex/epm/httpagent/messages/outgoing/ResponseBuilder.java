/*
 * Builds the full set of replies for one incoming message; HttpAgentResponseBuilder implements it
 * by combining per-message builders.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.OutgoingMessages;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;

public interface ResponseBuilder
{
	OutgoingMessages build(HttpAgentContext context, IncomingMessage message);
}
