/*
 * Supplies the Windows-specific steps of agent registration on top of
 * RegisterAgentMessageBuilderBase. Handshake attributes are read in three steps: the raw message
 * data goes to the shared WindowsAgentBinaryMessageParser, the result is cast to an
 * attribute-value list, and that list's XML text is turned into an id-to-value map by Utils. The
 * attributes that identify a Windows agent are taken from the agent context configuration, not
 * from the request.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.comm.messages.IncomingAttributeValueListMessage;
import com.evvirex.epm.core.AgentContextConfiguration;
import com.evvirex.epm.httpagent.HttpAgentRequestAuthenticationConfiguration;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.system.common.PrivacyUtil;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * builds the {@link IncomingMessage} instances form a windows based agents
 * {@link javax.servlet.http.HttpServletRequest} The windows agent sends the
 * {@link IncomingMessage} instances as a binary data
 */
public class RegisterWindowsAgentMessageBuilder extends RegisterAgentMessageBuilderBase {

	private static Logger LOG = LoggerFactory.getLogger(RegisterWindowsAgentMessageBuilder.class);

	/**
	 * Decodes the binary body for the agent version given on each call, so one instance can serve
	 * agents of different versions.
	 */
	private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;

	public RegisterWindowsAgentMessageBuilder(AgentContextConfiguration agentContextConfiguration, PrivacyUtil privacyUtil, WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser,
											  HttpAgentRequestAuthenticationConfiguration requestAuthenticationConfiguration) {
		super(agentContextConfiguration, privacyUtil, requestAuthenticationConfiguration);
		this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
	}

	/**
	 * The cast assumes the parsed message is an IncomingAttributeValueListMessage, and any other
	 * type fails with ClassCastException. Decoding failures surface as ParserException, and XML
	 * conversion failures surface as MessageBuilderException.
	 */
	protected Map<Integer, Object> parseHandshakeAttributes(IncomingMessageData msgData, KnownNames.AGENT_VERSION agentVersion) {
		IncomingAttributeValueListMessage incomingMessage = (IncomingAttributeValueListMessage) windowsAgentBinaryMessageParser.parseMessageData(msgData, agentVersion);
		return Utils.parseHandshakeAttributeFromXML(incomingMessage.getValues());
	}

	/**
	 * Returns whatever array the configuration holds; this class neither copies nor checks it.
	 */
	protected int[] getIdentifyingAttributeIDs() {
		return agentContextConfiguration.getWindowsAgentIdentifyingAttributeIDs();
	}
}
