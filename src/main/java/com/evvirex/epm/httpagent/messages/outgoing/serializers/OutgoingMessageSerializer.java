/*
 * Contract for writing one outgoing message of type T onto an output stream in some wire encoding.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;

import java.io.OutputStream;

public interface OutgoingMessageSerializer<T extends OutgoingMessage> {

  public void serialize(T outgoingMessage, OutputStream outputStream) throws Exception;

}
