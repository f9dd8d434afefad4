/*
 * Marker message with no fields; receivers act on its type alone.
 */
package com.evvirex.epm.comm.messages;

public class IncomingAgentPermanentShutdownRequestMessage extends IncomingMessage {
}
