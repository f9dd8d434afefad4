/*
 * Base for turning a batch of outgoing messages into one HTTP body. A subclass implements
 * serialize, calls serializeMessages, and supplies the per-type serializer through
 * getOutgoingMessageSerializer. Messages are written in batch order to the same stream. Each
 * written message is counted in the stats accumulator under its type name. The returned
 * ContentType carries the HTTP content type string for the body.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers;

import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.httpagent.OutgoingMessages;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessageType;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OutgoingMessagesSerializer {
  public static enum ContentType {
    BINARY("application/octet-stream"),
    XML("application/xml"),
    COMPRESSED("application/gzip");

    private String httpContentType;

    private ContentType(String httpContentType) {
      this.httpContentType = httpContentType;
    }

    public String getHttpContentType() {
      return httpContentType;
    }
  }

  private static Logger LOG = LoggerFactory.getLogger(OutgoingMessagesSerializer.class);

  private AgentRequestsStatsAccumulator agentStatsAccumulator;

  public OutgoingMessagesSerializer(AgentRequestsStatsAccumulator agentStatsAccumulator) {
    this.agentStatsAccumulator = agentStatsAccumulator;
  }

  public abstract ContentType serialize(OutgoingMessages outgoingMessages, OutputStream outputStream) throws Exception;

  /**
   * Loops in list order, so frames appear in the stream in the same order as getMessages returns
   * them.
   */
  protected void serializeMessages(OutgoingMessages outgoingMessages, OutputStream outputStream) throws Exception {
    for (OutgoingMessage outgoingMessage : outgoingMessages.getMessages()) {
      // Token responses are left out of info logging; all other types log each message.
      if (!OutgoingMessageType.ResponseToken.equals(outgoingMessage.getMessageType())) {
        LOG.info("Serializing outgoingMessage[{}]", outgoingMessage);
      }
      // A serializer must be registered for every message type in the batch, because the result is
      // used without a check.
      OutgoingMessageSerializer messageSerializer = getOutgoingMessageSerializer(outgoingMessage.getMessageType());
      messageSerializer.serialize(outgoingMessage, outputStream);
      // The count is taken only after serialize returns, so a message whose serializer throws is
      // not counted.
      agentStatsAccumulator.reportOutgoingResponse(outgoingMessage.getMessageType().name());
    }
  }

  protected abstract OutgoingMessageSerializer getOutgoingMessageSerializer(OutgoingMessageType messageType);

}
