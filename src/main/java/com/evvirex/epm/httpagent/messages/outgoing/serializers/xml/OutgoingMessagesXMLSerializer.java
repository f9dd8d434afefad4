/*
 * Turns a batch of outgoing messages into one XML response body by wrapping them in a Response
 * element, with each message written by a serializer picked by its type. The constructor fills the
 * type-to-serializer map once, and getOutgoingMessageSerializer exposes that map to the base
 * class, which writes the messages between the opening and closing tags.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.xml;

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

public class OutgoingMessagesXMLSerializer extends OutgoingMessagesSerializer {

	private static Logger LOG = LoggerFactory.getLogger(OutgoingMessagesXMLSerializer.class);

	/**
	 * Filled only in the constructor. The raw value type lets one map hold serializers for
	 * different message classes.
	 */
	Map<OutgoingMessageType, OutgoingMessageSerializer> outgoingMessageSerializers = new HashMap<>();

	public OutgoingMessagesXMLSerializer(AgentRequestsStatsAccumulator agentStatsAccumulator) {
		super(agentStatsAccumulator);
		// Five types share SimpleOutgoingMessageSerializer. ListFiles and UploadFiles fall into
		// its default branch, which writes nothing and logs a warning.
		outgoingMessageSerializers.put(OutgoingMessageType.RegisterAgent, new RegisterAgentMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.CollectLogs, new SimpleOutgoingMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.ListFiles, new SimpleOutgoingMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.UploadFiles, new SimpleOutgoingMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.UnknownEpID, new SimpleOutgoingMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.NewConfigurationExist, new SimpleOutgoingMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.Configuration, new ConfigurationMessageSerializer());
		outgoingMessageSerializers.put(OutgoingMessageType.ResponseToken, new EvvirexTokenMessageSerializer());
	}

	/**
	 * Serialize the list of outgoing messages to an XML format:<br>
	 * if there are any messages, they are written within <Response>(messages)</Response>; 
	 * nothing is written otherwise<br>
	 * 
	 * @param outputStream
	 *            the output stream to which to write the output
	 * @throws Exception
	 */
	@Override
	public ContentType serialize(OutgoingMessages outgoingMessages, OutputStream outputStream) throws Exception {

		// With no messages nothing is written, not even an empty Response element, so the body
		// stays empty.
		if (!outgoingMessages.isEmpty()) {
			outputStream.write("<Response>".getBytes());
			serializeMessages(outgoingMessages, outputStream);
			outputStream.write("</Response>".getBytes());
		}
		// XML is reported in both cases, including for an empty body.
		return ContentType.XML;
	}

	/**
	 * Returns null for any type not put into the map in the constructor.
	 */
	@Override
	protected OutgoingMessageSerializer getOutgoingMessageSerializer(OutgoingMessageType messageType) {
		return outgoingMessageSerializers.get(messageType);
	}
}
