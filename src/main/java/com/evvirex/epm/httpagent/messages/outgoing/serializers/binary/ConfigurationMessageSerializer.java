/*
 * Converts an httpagent configuration message into the comm-layer configuration message and writes
 * it as a length-prefixed frame through BinaryMessageEncoder. It copies the config, the config id,
 * the enabled monitor configuration and its id, and the agent version.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingConfigurationMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationMessageSerializer implements OutgoingMessageSerializer<OutgoingConfigurationMessage> {

  private static Logger LOG = LoggerFactory.getLogger(ConfigurationMessageSerializer.class);

  @Override
  public void serialize(OutgoingConfigurationMessage outgoingMessage, OutputStream outputStream) throws Exception {
    LOG.trace("Enter serialize()::{}", outgoingMessage);

    // The fully qualified name keeps this comm-layer class apart from the imported httpagent class
    // with the same simple name. The leading 0 is passed the same way by every binary serializer
    // here.
    com.evvirex.epm.comm.messages.OutgoingConfigurationMessage omsg = new com.evvirex.epm.comm.messages.OutgoingConfigurationMessage(0, outgoingMessage.getConfig(), outgoingMessage.getConfigId(),
        outgoingMessage.getEnabledMonitorConfiguration(), outgoingMessage.getEnabledMonitorConfigId(),outgoingMessage.getAgentVersion());

    BinaryMessageEncoder.encodeMessage(omsg, outputStream);

    LOG.trace("Exit serialize()::");
  }
}
