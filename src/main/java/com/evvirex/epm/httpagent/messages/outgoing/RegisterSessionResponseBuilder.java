/*
 * Answers a RegisterSession request with the path and session ids once the context's session for
 * that request has been given them.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.HttpAgentSessionContext;
import com.evvirex.epm.httpagent.messages.incoming.RegisterSessionMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterSessionResponseBuilder implements ResponseMessageBuilder<RegisterSessionMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(RegisterSessionResponseBuilder.class);

	@Override
	public OutgoingMessage build (HttpAgentContext context, RegisterSessionMessage registerSessionMessage)
	{
		LOG.trace("Enter build()::");
		OutgoingRegisterSessionMessage outgoingRegisterSessionMessage = null;

		// A null session means the context does not know this request identifier; that is logged
		// as a warning and no reply is sent.
		HttpAgentSessionContext session = context.getSession(registerSessionMessage.getRegisterSessionRequestIdentifier());
		if(session != null)
		{
			// Until the path id is set, each call returns null and the session stays, so a later
			// request can still get the reply.
			if(session.getSessionPathId() != null)
			{
				LOG.debug("Sending SessionEpId[{}] for request[{}]", session.getSessionPathId(), registerSessionMessage);

				outgoingRegisterSessionMessage = new OutgoingRegisterSessionMessage(context.getEpID(), registerSessionMessage.getRegisterSessionRequestIdentifier().getRequestId(), session.getSessionPathId(), session.getSessionId());
				// Removed right after building, so the ids are sent once; a repeat request finds
				// no session and gets the warning.
				context.removeSession(registerSessionMessage.getRegisterSessionRequestIdentifier());
			}
			else
				LOG.debug("Session exist but still didnt get ID [{}]", session);
		}
		else
			LOG.warn("RegisterSession Response: failed to find session context for request[{}] , either registration failed or agnet in state for not accepting session registration", registerSessionMessage);

		LOG.trace("Exit build()::{}", outgoingRegisterSessionMessage);
		return outgoingRegisterSessionMessage;
	}
}
