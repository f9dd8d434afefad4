/*
 * Holds one agent session: identifying attributes fixed at construction, plus a path id and a
 * session id that are filled in later. Until setSessionPathId runs, the path id is null and the
 * session id is 0. The session attribute map is whatever the identifying attributes return.
 */
package com.evvirex.epm.httpagent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentSessionContext {

	private static Logger LOG = LoggerFactory.getLogger(HttpAgentSessionContext.class);
	private IdentifyingAttributes agentIdentifyingAttributes;
	private Integer sessionPathId;
	private int sessionId;

	public HttpAgentSessionContext(final IdentifyingAttributes agentIdentifyingAttributes) {
		this.agentIdentifyingAttributes = agentIdentifyingAttributes;
	}


	public Integer getSessionPathId() {
		return sessionPathId;
	}

	public Map<Integer,Object> getSessionAttributes() {
		return agentIdentifyingAttributes.getAttributes();
	}

	public IdentifyingAttributes getAgentIdentifyingAttributes(){
		return agentIdentifyingAttributes;
	}

	/**
	 * The path id and the session id are set only here, always together in one call.
	 */
	public void setSessionPathId(final Integer sessionPathId, int sessionId) {
		this.sessionPathId = sessionPathId;
		this.sessionId=sessionId;
	}


	public int getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return "HttpAgentSessionContext{" +
				"agentIdentifyingAttributes=" + agentIdentifyingAttributes +
				", sessionEpId=" + sessionPathId +
				'}';
	}




}
