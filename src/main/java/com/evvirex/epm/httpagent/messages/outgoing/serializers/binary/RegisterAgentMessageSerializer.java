/*
 * Builds the comm-layer agent identification message from a register-agent message's endpoint id
 * and a derived next expected status. It then writes that message as a length-prefixed frame
 * through BinaryMessageEncoder.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.common.model.agent.NEXT_EXPECTED_AGENT_STATUS;
import com.evvirex.epm.comm.messages.OutgoingAgentIdentificationMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingRegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterAgentMessageSerializer implements OutgoingMessageSerializer<OutgoingRegisterAgentMessage> {

  private static Logger LOG = LoggerFactory.getLogger(RegisterAgentMessageSerializer.class);

  @Override
  public void serialize(OutgoingRegisterAgentMessage outgoingRegisterAgentMessage, OutputStream outputStream) throws Exception {
    // The agent state is not sent as is.
    // NEXT_EXPECTED_AGENT_STATUS.getNextExpectedAgentStatusByAgentMode first maps it to a status
    // value, so changing that mapping changes what goes on the wire.
    OutgoingAgentIdentificationMessage omsg = new OutgoingAgentIdentificationMessage(0, outgoingRegisterAgentMessage.getEpId(),
                                                                                     NEXT_EXPECTED_AGENT_STATUS.getNextExpectedAgentStatusByAgentMode(outgoingRegisterAgentMessage
                                                                                                                                                    .getAgentState()));
    BinaryMessageEncoder.encodeMessage(omsg, outputStream);
  }

}
