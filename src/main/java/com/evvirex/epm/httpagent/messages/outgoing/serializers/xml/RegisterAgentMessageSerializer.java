/*
 * Writes a register-agent reply as a Registration element holding the endpoint id and the agent
 * state.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.xml;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingRegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;

import java.io.OutputStream;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterAgentMessageSerializer implements OutgoingMessageSerializer<OutgoingRegisterAgentMessage> {
	private static Logger LOG = LoggerFactory.getLogger(RegisterAgentMessageSerializer.class);
	private final String RESPONSE_TEMPLATE = "<Registration><EpId>{0}</EpId><AgentState>{1}</AgentState></Registration>";

	@Override
	public void serialize(OutgoingRegisterAgentMessage outgoingMessage, OutputStream outputStream) throws Exception {
		// The id is passed as a String so MessageFormat applies no locale number formatting, which
		// could otherwise turn 12345 into "12,345". Both values go in without XML escaping.
		String response = MessageFormat.format(RESPONSE_TEMPLATE, String.valueOf(outgoingMessage.getEpId()),
				outgoingMessage.getAgentState());
		outputStream.write(response.getBytes());
	}
}
