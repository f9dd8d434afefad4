/*
 * Turns a register-session message into a comm-layer path update message carrying the request id,
 * path id and session id. It writes that message as a length-prefixed frame.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.comm.messages.OutgoingPathUpdateMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingRegisterSessionMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterSessionMessageSerializer implements OutgoingMessageSerializer<OutgoingRegisterSessionMessage> {

  private static Logger LOG = LoggerFactory.getLogger(RegisterSessionMessageSerializer.class);

  @Override
  public void serialize(OutgoingRegisterSessionMessage outgoingRegisterSessionMessage, OutputStream outputStream) throws Exception {
    // After the leading 0, the arguments go in the order request id, path id, session id, matching
    // the constructor's parameter order.
    OutgoingPathUpdateMessage omsg = new OutgoingPathUpdateMessage(0, outgoingRegisterSessionMessage.getRequestId(), outgoingRegisterSessionMessage.getPathId(),
                                                                   outgoingRegisterSessionMessage.getSessionId());
    BinaryMessageEncoder.encodeMessage(omsg, outputStream);
  }

}
