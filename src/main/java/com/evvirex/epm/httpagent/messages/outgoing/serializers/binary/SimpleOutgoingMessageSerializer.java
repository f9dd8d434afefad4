/*
 * Handles message types whose comm-layer form needs little data. It switches on the message type,
 * builds the matching comm message, and writes it with BinaryMessageEncoder. Only UploadFiles
 * carries a payload, its files list; the other four cases pass nothing but the leading 0. Any
 * other type is logged as a warning and nothing is written for it.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.comm.messages.OutgoingListFilesCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingNewConfigurationExistMessage;
import com.evvirex.epm.comm.messages.OutgoingStartLogUploadCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingUnknownEpIdMessage;
import com.evvirex.epm.comm.messages.OutgoingUploadFilesCommandMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingUploadFilesMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared on the raw interface so that one class can accept all five httpagent message types it
 * is registered for.
 */
public class SimpleOutgoingMessageSerializer implements OutgoingMessageSerializer {

  private static Logger LOG = LoggerFactory.getLogger(SimpleOutgoingMessageSerializer.class);

  @Override
  public void serialize(OutgoingMessage outgoingMessage, OutputStream outputStream) throws Exception {
    LOG.trace("Enter serialize():: [{}]", outgoingMessage);

    com.evvirex.epm.comm.messages.OutgoingMessage omsg = null;

    // The case is chosen by the runtime message type, not by the map entry that routed the message
    // here.
    switch (outgoingMessage.getMessageType()) {
    case UnknownEpID:
      omsg = new OutgoingUnknownEpIdMessage(0);
      break;
    case NewConfigurationExist:
      omsg = new OutgoingNewConfigurationExistMessage(0);
      break;
    case CollectLogs:
      omsg = new OutgoingStartLogUploadCommandMessage(0);
      break;
    case ListFiles:
      omsg = new OutgoingListFilesCommandMessage(0);
      break;
    case UploadFiles:
      // The cast requires every UploadFiles message to be an OutgoingUploadFilesMessage; its files
      // list is passed through unchanged.
      omsg = new OutgoingUploadFilesCommandMessage(0, ((OutgoingUploadFilesMessage) outgoingMessage).getFilesListMessage());
      break;
    default:
      LOG.warn("dont know to to serialize the outgoingMessage[{}], msg wont be send to agent", outgoingMessage);
    }

    // For an unmatched type the stream is left unchanged, although the base loop still counts the
    // message after this returns.
    if (omsg != null)
      BinaryMessageEncoder.encodeMessage(omsg, outputStream);

    LOG.trace("Exit serialize()::");
  }

}
