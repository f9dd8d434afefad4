/*
 * Writes a fixed, empty XML element chosen by the message's type, for messages that carry no data.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.xml;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleOutgoingMessageSerializer implements OutgoingMessageSerializer {
	private static Logger LOG = LoggerFactory.getLogger(SimpleOutgoingMessageSerializer.class);

	@Override
	public void serialize(OutgoingMessage outgoingMessage, OutputStream outputStream) throws Exception {
		LOG.trace("Enter serialize():: [{}]",outgoingMessage);
		// The switch uses getMessageType() rather than the Java class, so one serializer serves
		// several types. For example, CollectLogs becomes <SendLogs/>.
		switch (outgoingMessage.getMessageType()) {
		case UnknownEpID:
			outputStream.write("<UnknownEpId/>".getBytes());
			break;
		case NewConfigurationExist:
			outputStream.write("<NewConfigurationExist/>".getBytes());
			break;
		case CollectLogs:
			outputStream.write("<SendLogs/>".getBytes());
			break;
		// Other types write nothing and only log a warning, so that message is missing from the
		// response.
		default:
			LOG.warn("dont know how to serialize outgoingMessage[{}], message not supported", outgoingMessage);
		}
		LOG.trace("Exit serialize()::");
	}
}
