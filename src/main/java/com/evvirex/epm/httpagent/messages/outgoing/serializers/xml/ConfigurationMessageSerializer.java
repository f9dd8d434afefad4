/*
 * Writes a configuration message's payload to the response stream; OutgoingMessagesXMLSerializer
 * uses it for Configuration messages.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.xml;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingConfigurationMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationMessageSerializer implements OutgoingMessageSerializer<OutgoingConfigurationMessage> {
	private static Logger LOG = LoggerFactory.getLogger(ConfigurationMessageSerializer.class);

	@Override
	public void serialize(OutgoingConfigurationMessage outgoingMessage, OutputStream outputStream) throws Exception {
		LOG.trace("Enter serialize():: [{}]",outgoingMessage);
		// The value of getConfig() is written as it is, with no enclosing XML element and no
		// escaping, directly inside the Response element.
		outputStream.write(outgoingMessage.getConfig());
		LOG.trace("Exit serialize()::");
	}
}
