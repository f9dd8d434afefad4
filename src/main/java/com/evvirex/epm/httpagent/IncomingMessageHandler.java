/*
 * Declares the single operation that turns one parsed incoming agent message into the outgoing
 * messages for the reply.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;

public interface IncomingMessageHandler {
    OutgoingMessages handleMessage(IncomingMessage incomingMessage) throws HttpAgentByEPIdNotFoundException;

}
