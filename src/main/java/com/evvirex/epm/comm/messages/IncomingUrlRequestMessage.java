/*
 * Request message with no payload; the parser creates it without reading past the opcode.
 */
package com.evvirex.epm.comm.messages;

public class IncomingUrlRequestMessage extends IncomingMessage
{

}
