package com.evvirex.epm.httpagent.messages.outgoing.serializers.xml;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingTokenMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Echoes the agent's token as a ResponseToken element.
 */
public class EvvirexTokenMessageSerializer implements OutgoingMessageSerializer<OutgoingTokenMessage> {
	private static Logger LOG = LoggerFactory.getLogger(EvvirexTokenMessageSerializer.class);

	@Override
	public void serialize(OutgoingTokenMessage outgoingMessage, OutputStream outputStream) throws Exception {
		LOG.trace("Enter serialize()::");
		outputStream.write(("<ResponseToken>" + StringEscapeUtils.escapeXml(outgoingMessage.getToken()) + "</ResponseToken>").getBytes());
		LOG.trace("Exit serialize()::");
	}
}
