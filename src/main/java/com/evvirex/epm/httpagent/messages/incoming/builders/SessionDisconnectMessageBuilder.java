/*
 * Turns a Windows agent's binary session-disconnect body into a SessionDisconnectMessage. The body
 * is decoded by WindowsAgentBinaryMessageParser for the agent's version. Only the path id of the
 * resulting disconnection message is kept, alongside the endpoint and configuration ids.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.comm.messages.IncomingPathDisconnectionMessage;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.SessionDisconnectMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class SessionDisconnectMessageBuilder implements EndpointMessageBuilder {

	private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;

	public SessionDisconnectMessageBuilder(WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser) {
		this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
	}

	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		// The version taken from the agent context selects how the binary body is decoded. A
		// decoded message that is not an IncomingPathDisconnectionMessage fails here with
		// ClassCastException, and a null decode fails earlier with ParserException.
		IncomingPathDisconnectionMessage incomingMessage = (IncomingPathDisconnectionMessage) windowsAgentBinaryMessageParser.parseMessageData(msgData, agentContext.getAgentVersion());
		return new SessionDisconnectMessage(epId, configId, enabledMonitorsConfigId, incomingMessage.getPathId());
	}
}
