/*
 * Represents a keepalive: the class adds no fields and its constructor takes no stream, so nothing
 * is read.
 */
package com.evvirex.epm.comm.messages;

public class IncomingKeepaliveMessage extends IncomingMessage {

    public IncomingKeepaliveMessage() {}

    
}
