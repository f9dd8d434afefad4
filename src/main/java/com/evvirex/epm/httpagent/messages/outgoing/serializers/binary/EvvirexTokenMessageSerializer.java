/*
 * Wraps the token of an httpagent token message in a comm-layer token message and writes it as a
 * length-prefixed frame. Unlike the configuration serializer, it logs only on entry.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingTokenMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvvirexTokenMessageSerializer implements OutgoingMessageSerializer<OutgoingTokenMessage> {

  private static Logger LOG = LoggerFactory.getLogger(EvvirexTokenMessageSerializer.class);

  @Override
  public void serialize(OutgoingTokenMessage outgoingMessage, OutputStream outputStream) throws Exception {
    LOG.trace("Enter serialize()::{}", outgoingMessage);

    // Only the token is carried over, and the first argument is 0, as in the other serializers.
    com.evvirex.epm.comm.messages.OutgoingTokenMessage omsg = new com.evvirex.epm.comm.messages.OutgoingTokenMessage(0, outgoingMessage.getToken());
    BinaryMessageEncoder.encodeMessage(omsg, outputStream);
  }

}
