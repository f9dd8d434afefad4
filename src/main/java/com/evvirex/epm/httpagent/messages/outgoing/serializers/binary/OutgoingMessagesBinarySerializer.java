/*
 * Binary form of the batch serializer. The constructor fills a type-to-serializer map, and the
 * base class's serializeMessages looks up each message's type through
 * getOutgoingMessageSerializer. Every message is then appended to the stream as a length-prefixed
 * frame. The body is always reported as application/octet-stream.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.httpagent.OutgoingMessages;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessageType;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessagesSerializer;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessagesBinarySerializer extends OutgoingMessagesSerializer {

  private static Logger LOG = LoggerFactory.getLogger(OutgoingMessagesBinarySerializer.class);

  /**
   * Filled once in the constructor and only read afterwards; a type absent from the map yields
   * null from the lookup.
   */
  Map<OutgoingMessageType, OutgoingMessageSerializer> outgoingMessageSerializers = new HashMap<>();

  public OutgoingMessagesBinarySerializer(AgentRequestsStatsAccumulator agentStatsAccumulator) {
    super(agentStatsAccumulator);
    outgoingMessageSerializers.put(OutgoingMessageType.RegisterAgent, new RegisterAgentMessageSerializer());
    // Five types each get their own instance of the switch-based serializer, which picks the comm
    // message from the message's type.
    outgoingMessageSerializers.put(OutgoingMessageType.UnknownEpID, new SimpleOutgoingMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.NewConfigurationExist, new SimpleOutgoingMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.CollectLogs, new SimpleOutgoingMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.ListFiles, new SimpleOutgoingMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.UploadFiles, new SimpleOutgoingMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.Configuration, new ConfigurationMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.RegisterSession, new RegisterSessionMessageSerializer());
    outgoingMessageSerializers.put(OutgoingMessageType.ResponseToken, new EvvirexTokenMessageSerializer());

  }

  @Override
  public ContentType serialize(OutgoingMessages outgoingMessages, OutputStream outputStream) throws Exception {
    // The content type is returned only after all messages are written; an exception from any
    // serializer propagates instead.
    serializeMessages(outgoingMessages, outputStream);
    return OutgoingMessagesSerializer.ContentType.BINARY;
  }

  @Override
  protected OutgoingMessageSerializer getOutgoingMessageSerializer(OutgoingMessageType messageType) {
    // HashMap lookup by enum constant; for example, ResponseToken resolves to the token
    // serializer.
    return outgoingMessageSerializers.get(messageType);
  }

}
