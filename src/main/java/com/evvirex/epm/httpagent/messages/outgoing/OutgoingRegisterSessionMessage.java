/*
 * RegisterSession reply giving an agent the path id and session id assigned to its request id.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingRegisterSessionMessage extends OutgoingMessage
{
	private static Logger LOG = LoggerFactory.getLogger(OutgoingRegisterSessionMessage.class);

	private int requestId;
	private int pathId;
	private int sessionId;

	/**
	 * The path id argument comes third and is stored as pathId; RegisterSessionResponseBuilder
	 * passes the session's path id there.
	 */
	public OutgoingRegisterSessionMessage(int epId, int requestId, int sessionPathId, int sessionId)
	{
		super(epId, OutgoingMessageType.RegisterSession);
		this.pathId = sessionPathId;
		this.requestId = requestId;
		this.sessionId = sessionId;
	}

	public int getPathId() {
		return pathId;
	}

	public int getRequestId() {
		return requestId;
	}

	public int getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return "OutgoingRegisterSessionMessage{" +
				"requestId=" + requestId +
				", pathId=" + pathId +
				", sessionId=" + sessionId +
				"} " + super.toString();
	}
}
