/*
 * Value key made of a request id and the agent's identifying attributes. equals and hashCode both
 * use both fields, so equal identifiers land in the same hash bucket.
 */
package com.evvirex.epm.httpagent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies a RegisterSession request by its request id and the agent's identifying attributes.
 */
public class RegisterSessionRequestIdentifier {
	private static Logger LOG = LoggerFactory.getLogger(RegisterSessionRequestIdentifier.class);

	private int requestId;
	private IdentifyingAttributes identifyingAttributes;

	public RegisterSessionRequestIdentifier(int requestId, IdentifyingAttributes identifyingAttributes) {
		this.requestId = requestId;
		this.identifyingAttributes = identifyingAttributes;
	}

	public int getRequestId() {
		return requestId;
	}

	public IdentifyingAttributes getIdentifyingAttributes() {
		return identifyingAttributes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RegisterSessionRequestIdentifier)) return false;

		RegisterSessionRequestIdentifier that = (RegisterSessionRequestIdentifier) o;

		if (requestId != that.requestId) return false;
		// Null attributes equal only null attributes; otherwise equality is delegated to
		// IdentifyingAttributes.equals.
		return identifyingAttributes != null ? identifyingAttributes.equals(that.identifyingAttributes) : that.identifyingAttributes == null;

	}

	@Override
	public int hashCode() {
		int result = requestId;
		// With requestId 7 and null attributes, the hash is 31 * 7 + 0 = 217.
		result = 31 * result + (identifyingAttributes != null ? identifyingAttributes.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "RegisterSessionRequestIdentifier{" +
				"requestId=" + requestId +
				", identifyingAttributes=" + identifyingAttributes +
				'}';
	}
}
