/*
 * Runs the shared agent-registration flow: a subclass parses the raw request into attributes keyed
 * by integer ID and names the identifying IDs, and build() does the rest. The identifying
 * attributes are copied into a sorted map, and the host name is checked against the certificate CN
 * values when the authentication configuration asks for it. In privacy mode the identifying map is
 * handed to PrivacyUtil. Finally a RegisterAgentMessage is assembled with the endpoint type, VDI
 * details and account ID.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.epm.core.AgentContextConfiguration;
import com.evvirex.epm.httpagent.HttpAgentHostNameNotExistInCertificateException;
import com.evvirex.epm.httpagent.HttpAgentRequestAuthenticationConfiguration;
import com.evvirex.epm.httpagent.IdentifyingAttributes;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.system.common.PrivacyUtil;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.system.common.utils.CollectionUtils;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegisterAgentMessageBuilderBase implements RegisterAgentMessageBuilder {

	private static Logger LOG = LoggerFactory.getLogger(RegisterAgentMessageBuilderBase.class);

	protected AgentContextConfiguration agentContextConfiguration;
	protected HttpAgentRequestAuthenticationConfiguration requestAuthenticationConfiguration;
    private PrivacyUtil privacyUtil;

    public RegisterAgentMessageBuilderBase(AgentContextConfiguration agentContextConfiguration, PrivacyUtil privacyUtil,
			HttpAgentRequestAuthenticationConfiguration requestAuthenticationConfiguration) {
		this.agentContextConfiguration = agentContextConfiguration;
		this.privacyUtil = privacyUtil;
		this.requestAuthenticationConfiguration = requestAuthenticationConfiguration;
	}

	/**
	 * Builds the Register Agent message.
	 * First uses specific builder (implemented by server Type specific classes) to extract all agent attributes.
	 * Then fills the message itself with extracted attributes.
	 * In addition verifies message.
	 */
	public RegisterAgentMessage build(IncomingMessageData msgData, KnownNames.AGENT_VERSION agentVersion, Set<String>agentCertificateCNValues, int accountId) {
		LOG.trace("Enter build():: [{}}", agentVersion);
		Map<Integer, Object> agentAttributes = parseHandshakeAttributes(msgData, agentVersion);

		RegisterAgentMessage registerAgentRequest = createRegisterAgentRequest(agentVersion, agentAttributes, agentCertificateCNValues, accountId);

		LOG.trace("Exit build()::{}", registerAgentRequest);
		return registerAgentRequest;
	}

	protected abstract Map<Integer, Object> parseHandshakeAttributes(IncomingMessageData msgData, KnownNames.AGENT_VERSION agentVersion);

	/**
	 * The certificate check runs on plain values before any encryption, so the host name compared
	 * with the CNs is the one the agent sent.
	 */
	private RegisterAgentMessage createRegisterAgentRequest(KnownNames.AGENT_VERSION version, Map<Integer, Object> agentAttributes, Set<String> agentCertificateCNValues, int accountId) {
		LOG.trace("Enter createRegisterAgentRequest()::[{}]", agentAttributes);

		SortedMap<Integer, Object> agentIdentifyingAttributes = extractIdentifyingAgentAttributes(agentAttributes);

		String matchingCNValue = null;
		// When enabled, a missing or non-matching CN aborts registration with
		// HttpAgentHostNameNotExistInCertificateException; when disabled, matchingCNValue stays
		// null in the message.
		if(requestAuthenticationConfiguration.shouldValidateRegistrationHostWithCertificate()){
			String hostName = (String)agentIdentifyingAttributes.get(14);
			matchingCNValue = getMatchingCNValueForHostName(agentCertificateCNValues, hostName);
			if(StringUtils.isBlank(matchingCNValue)) {
				throw new HttpAgentHostNameNotExistInCertificateException(hostName, agentCertificateCNValues);
			}
		}

		// Privacy mode needs attribute 92 to equal the exact string "True"; "true", a Boolean TRUE
		// or a missing value all leave it off.
		boolean privacyMode = "True".equals(agentAttributes.get(92));
		if (privacyMode) {
            // The same map object is later wrapped in IdentifyingAttributes, so whatever
            // encryptAttributes does to it is what the message carries; the type and VDI values
            // below come from the full, unencrypted map.
            privacyUtil.encryptAttributes(agentIdentifyingAttributes);
            LOG.trace("agentIdentifyingAttributes were encrypted [{}]", agentIdentifyingAttributes);
        }

		EndPointType epType = extractEpType(agentAttributes);

		// Unlike attribute 92, the flag at attribute -10 must be the Boolean TRUE; a string "True"
		// counts as false.
		boolean isVdi = Boolean.TRUE.equals(agentAttributes.get(-10));
		Object vdiIdentificationAttributeValue = null;
		if(isVdi) {
			// The attribute ID for the VDI identification value comes from configuration; if the
			// agent did not send that attribute, the value stays null.
			vdiIdentificationAttributeValue = agentAttributes.get(agentContextConfiguration.getVdiIdentificationAttribute());
		}

		Pair<Integer, String> attributeValueSM = extractAttributeForSM(agentAttributes);

		RegisterAgentMessage registerAgentMessage = new RegisterAgentMessage(new IdentifyingAttributes(accountId, agentIdentifyingAttributes), epType,
		                                                                     version, isVdi, vdiIdentificationAttributeValue, privacyMode, attributeValueSM, Collections.EMPTY_LIST, matchingCNValue, accountId);

		LOG.trace("Exit createRegisterAgentRequest():: registerAgentMessage [{}]", registerAgentMessage);
		return registerAgentMessage;
	}

	/**
	 * Returns a CN that equals the host name ignoring case, or that starts with it followed by a
	 * dot; for example, host "host1" matches "HOST1" and "host1.dom" but not "host10". The loop
	 * does not stop at a hit, so with several matches the last one in the set's iteration order
	 * wins; a null or empty set yields null.
	 */
	private String getMatchingCNValueForHostName(Set<String> agentCertificateCNValues, String hostName) {
		String matchingCN = null;
		if(CollectionUtils.isNotEmpty(agentCertificateCNValues)) {
			for (String agentCertificateCNValue : agentCertificateCNValues) {
				boolean isCNValueContainsHost = agentCertificateCNValue.toLowerCase().startsWith(hostName.toLowerCase());
				if(isCNValueContainsHost) {
					if(hostName.length() == agentCertificateCNValue.length()) {
						matchingCN = agentCertificateCNValue;
					} else if(".".equals(agentCertificateCNValue.substring(hostName.length(), hostName.length()+1))){
						// fully qualified CN: host name followed by a domain
						matchingCN = agentCertificateCNValue;
					}
				}
			}
		}
		return matchingCN;
	}

	private Pair<Integer, String> extractAttributeForSM(Map<Integer, Object> agentAttributes) {
		return null;
	}

	/**
	 * Attribute -1 must hold an Integer endpoint type ID; a missing value throws
	 * MessageBuilderException, and the ID is resolved through EndPointType.getEPTypeById.
	 */
	private EndPointType extractEpType(Map<Integer, Object> agentAttributes) {
		Integer epTypeId = (Integer) agentAttributes.get(-1);
		if(epTypeId == null) {
			throw new MessageBuilderException("EpType attribute[-1] is missing from agentAttributes["+agentAttributes+"]");
		}
		return EndPointType.getEPTypeById(epTypeId);
	}

	/**
	 * Every configured ID must map to a non-null value, or MessageBuilderException names the first
	 * missing one. The TreeMap orders keys ascending, so configured IDs {14, -1} yield keys -1
	 * then 14.
	 */
	private SortedMap<Integer, Object> extractIdentifyingAgentAttributes(Map<Integer, Object> agentAttributes) {
		SortedMap<Integer, Object> attributes = new TreeMap<>();
		for (int attributeId : getIdentifyingAttributeIDs()) {
			Object attrValue = agentAttributes.get(attributeId);
			if(attrValue == null) {
				throw new MessageBuilderException("Identifying Attribute [" + attributeId + "] is not found in agentAttributes["+agentAttributes+"]");
			}
			attributes.put(attributeId, attrValue);
		}
		return attributes;
	}

	protected abstract int[] getIdentifyingAttributeIDs();
}
