/*
 * Root of the incoming messages, holding only the IncomingMessageType fixed at construction. Each
 * shown subclass passes its own constant up through super, and getMessageType returns it
 * unchanged.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IncomingMessage {
    private static Logger LOG = LoggerFactory.getLogger( IncomingMessage.class );

    private IncomingMessageType messageType;

    public IncomingMessage( IncomingMessageType messageType ) {
        this.messageType = messageType;
    }

    public IncomingMessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "IncomingMessage{" +
                "messageType=" + messageType +
                '}';
    }
}
