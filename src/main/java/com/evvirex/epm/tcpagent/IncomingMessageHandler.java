/*
 * Declares the single callback through which an incoming message is handed to a handler.
 */
package com.evvirex.epm.tcpagent;

import com.evvirex.epm.comm.messages.IncomingMessage;

public interface IncomingMessageHandler {
  public void handleMessage(IncomingMessage incomingMessage);
}
