/*
 * Registers Mac agents through the shared base flow. The whole request body is decoded as UTF-8
 * and parsed as XML into the attribute map, and the identifying attribute IDs come from the
 * Mac-specific list in the context configuration. The certificate host-name check is switched off
 * for every instance.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.core.AgentContextConfiguration;
import com.evvirex.epm.httpagent.HttpAgentRequestAuthenticationConfiguration;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.system.common.PrivacyUtil;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.base.Charsets;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterMacAgentMessageBuilder extends RegisterAgentMessageBuilderBase {

	private static Logger LOG = LoggerFactory.getLogger(RegisterMacAgentMessageBuilder.class);
	/**
	 * A single shared configuration that always answers false, so build() never consults the
	 * certificate CN values and matchingCNValue is null.
	 */
	private static HttpAgentRequestAuthenticationConfiguration authenticationConfiguration = new HttpAgentRequestAuthenticationConfiguration() {
		@Override
		public boolean shouldValidateRegistrationHostWithCertificate() {
			return false;
		}
	};

	public RegisterMacAgentMessageBuilder(AgentContextConfiguration agentContextConfiguration, PrivacyUtil privacyUtil) {
		super(agentContextConfiguration, privacyUtil, authenticationConfiguration);
	}

	/**
	 * The agent version is ignored; every attribute in the register message is treated as a
	 * handshake attribute.
	 */
	@Override
	protected Map<Integer, Object> parseHandshakeAttributes(IncomingMessageData msgData, KnownNames.AGENT_VERSION agentVersion) {
		// we have a register message, so handshake attributes all attributes
		return Utils.parseHandshakeAttributeFromXML(new String(msgData.toByteArray(), Charsets.UTF_8));
	}

	@Override
	protected int[] getIdentifyingAttributeIDs() {
		return agentContextConfiguration.getMacAgentIdentifyingAttributeIDs();
	}
}
