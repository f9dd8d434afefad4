/*
 * Builds a RegisterSessionMessage from a binary request. The Windows binary parser decodes msgData
 * using the context's agent version, and the decoded values string is parsed as XML into
 * attributes keyed by ID. A filtered, normalised subset of these becomes the session's identifying
 * attributes, encrypted when the context is in privacy mode, and is paired with the account ID and
 * the parsed request ID. Privacy mode here comes from the agent context, not from a request
 * attribute.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.comm.messages.IncomingSessionUpdateMessage;
import com.evvirex.epm.core.AgentContextConfiguration;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.IdentifyingAttributes;
import com.evvirex.epm.httpagent.RegisterSessionRequestIdentifier;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.RegisterSessionMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.epm.httpagent.messages.incoming.parsers.ParserException;
import com.evvirex.system.common.PrivacyUtil;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterSessionMessageBinaryBuilder implements EndpointMessageBuilder {
	private static Logger LOG = LoggerFactory.getLogger(RegisterSessionMessageBinaryBuilder.class);

	/**
	 * Source of the three ID lists used to pick session identifying attributes.
	 */
	private AgentContextConfiguration agentContextConfiguration;
	private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;
    private PrivacyUtil privacyUtil;

    public RegisterSessionMessageBinaryBuilder(AgentContextConfiguration agentContextConfiguration, WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser, PrivacyUtil privacyUtil) {
        this.agentContextConfiguration = agentContextConfiguration;
		this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
		this.privacyUtil = privacyUtil;
	}

    @Override
    public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, final IncomingMessageData msgData) {
		LOG.trace("Enter build()::");

		// The cast assumes the parser returns an IncomingSessionUpdateMessage for this request;
		// any other result fails with ClassCastException.
		IncomingSessionUpdateMessage incomingMessage = (IncomingSessionUpdateMessage)windowsAgentBinaryMessageParser.parseMessageData(msgData, agentContext.getAgentVersion());

		Map<Integer, Object> sessionAttributes = Utils.parseHandshakeAttributeFromXML(incomingMessage.getValues());

		SortedMap<Integer, Object> attributes = extractIdentifyingAttributes(sessionAttributes);

            // Encryption runs after username lowercasing and the hostname copy, so those changes
            // are applied to plain values first.
            if(agentContext.isPrivacyMode()) {
                privacyUtil.encryptAttributes(attributes);
			}

		IdentifyingAttributes identifyingAttributes = new IdentifyingAttributes(agentContext.getAccountId(), attributes);

		RegisterSessionRequestIdentifier registerSessionRequestIdentifier = new RegisterSessionRequestIdentifier(incomingMessage.getRequestId(), identifyingAttributes);

		RegisterSessionMessage registerSessionMessage = new RegisterSessionMessage(epId, configId, enabledMonitorsConfigId, registerSessionRequestIdentifier);

		LOG.trace("Exit build()::", registerSessionMessage);

		return registerSessionMessage;
	}

	/**
	 * Collects values from three configured ID lists in turn, skipping IDs the session did not
	 * send instead of failing. Only attribute -3 is mandatory, and it is checked right after the
	 * first list, so it must come from the session ID list: a missing -3 throws ParserException
	 * even if a later list names it.
	 */
	private SortedMap<Integer, Object> extractIdentifyingAttributes(Map<Integer, Object> sessionAttributes) {
		LOG.trace("Enter extractIdentifyingAttributes()::{}", sessionAttributes);
		SortedMap<Integer, Object> attributes = new TreeMap<>();

		int[] sessionIdAttributeIds = agentContextConfiguration.getSessionIdAttributeIDs();
		for (int attributeId : sessionIdAttributeIds) {
			Integer sessionAttributeId = attributeId;
			Object attrVal = sessionAttributes.get(sessionAttributeId);
			if(attrVal != null) {
				LOG.debug("setting sessionAttributeId:[{}] with value[{}]", sessionAttributeId, attrVal);
				attributes.put(sessionAttributeId, attrVal);
			}
		}
		if(!attributes.containsKey(-3)) {
			throw new ParserException("identifying attribute [-3] for session registration is not send. [" + sessionAttributes + "]");
		}

		// Later lists read from the same source map, so an ID repeated across lists just rewrites
		// the same value.
		int[] clientPathAttributeIds = agentContextConfiguration.getClientPathIdentifyingAttributeIDs();
		for (int attributeId : clientPathAttributeIds) {
			Integer clientPathAttrId = attributeId;
			Object attrVal = sessionAttributes.get(clientPathAttrId);
			if(attrVal != null) {
				LOG.debug("setting clientPathAttrId:[{}] with value[{}]", clientPathAttrId, attrVal);
				attributes.put(clientPathAttrId, attrVal);
			}
		}

		int[] sessionIdOtherAttributeIds = agentContextConfiguration.getSessionIdOtherAttributeIDs();
		for (int attributeId : sessionIdOtherAttributeIds) {
			Integer otherSessionAttrId = attributeId;
			Object attrVal = sessionAttributes.get(otherSessionAttrId);
			if(attrVal != null) {
				LOG.debug("setting otherSessionAttrId:[{}] with value[{}]", otherSessionAttrId, attrVal);
				attributes.put(otherSessionAttrId, attrVal);
			}
		}

		normalizeUsername(attributes);
		copyClientHostnameToHostname(attributes);
		return attributes;
	}

	/**
	 * Lowercases attribute 1 with the default locale, so "UserA" becomes "usera"; null or empty
	 * values are left untouched, and the cast requires a String.
	 */
	private void normalizeUsername(Map<Integer, Object> sessionAttributes) {
		LOG.trace("Enter normalizeUsername()::");
		String username = (String) sessionAttributes.get(1);
		if(StringUtils.isNotEmpty(username)) {
			LOG.debug("Processing new session connection. Username: [{}]", username);
			sessionAttributes.put(1, username.toLowerCase());
		}
		LOG.trace("Exit normalizeUsername()::");
	}

	/**
	 * Runs after all lists are merged, so a value at attribute 87 replaces any attribute 14
	 * collected from the configuration lists; without 87, attribute 14 is left as collected.
	 */
	private void copyClientHostnameToHostname(Map<Integer, Object> tempSessionAttributes) {
		LOG.trace("Enter copyClientHostnameToHostname()::");
		Object clientHostname = tempSessionAttributes.get(87);
		if(clientHostname != null) {
			LOG.debug("Duplication session Client Hostname to Hostname: [{}]", clientHostname);
			tempSessionAttributes.put(14, clientHostname);
		}
		LOG.trace("Exit copyClientHostnameToHostname()::");
	}

}
