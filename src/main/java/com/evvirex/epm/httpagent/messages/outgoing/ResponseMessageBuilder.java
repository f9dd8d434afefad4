/*
 * Builds at most one reply for a given incoming message type, returning null when there is nothing
 * to send.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;

public interface ResponseMessageBuilder<T extends IncomingMessage>
{
	OutgoingMessage build(HttpAgentContext context, T message);
}
