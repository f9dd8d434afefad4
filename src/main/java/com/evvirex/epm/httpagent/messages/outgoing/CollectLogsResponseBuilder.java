/*
 * Builds the reply that tells an agent about a pending log or file request. Each build polls the
 * request pool once by the incoming message's endpoint id and maps the event's type to an outgoing
 * message addressed to the context's endpoint id. With no pending event, or an event of another
 * type, it returns null.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.events.AgentListFilesEvent;
import com.evvirex.epm.events.AgentStartLogUploadEvent;
import com.evvirex.epm.events.AgentUploadFilesEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.httpagent.AwaitingCollectLogRequestsPool;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectLogsResponseBuilder implements ResponseMessageBuilder<IncomingEndpointMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(CollectLogsResponseBuilder.class);

	private AwaitingCollectLogRequestsPool logRequestsPool;

	public CollectLogsResponseBuilder (AwaitingCollectLogRequestsPool logRequestsPool)
	{
		this.logRequestsPool = logRequestsPool;
	}

	@Override
	public OutgoingMessage build (HttpAgentContext context, IncomingEndpointMessage message)
	{
		LOG.trace("Enter build()::");

		OutgoingMessage outgoingMessage = null;

		final Event request = logRequestsPool.pollRequest(message.getEpId());
		if(request != null)
		{
			LOG.trace("build():: request type is: " + request.getClass().getName());
			if (request instanceof AgentStartLogUploadEvent)
			{
				AgentStartLogUploadEvent uploadLogRequest = (AgentStartLogUploadEvent) request;

				LOG.info("Upload logs requests exist for EPId[{}]", message.getEpId());

				// Log upload needs no payload, so the plain base message with type CollectLogs is
				// enough.
				outgoingMessage = new OutgoingMessage(context.getEpID(), OutgoingMessageType.CollectLogs);
			}
			else if(request instanceof AgentListFilesEvent)
			{
				LOG.info("Files list requests exist for EPId[{}]", message.getEpId());

				outgoingMessage = new OutgoingListFilesMessage(context.getEpID());
			}
			else if(request instanceof AgentUploadFilesEvent)
			{
				LOG.info("Upload files requests exist for EPId[{}]", message.getEpId());

				// The file list passes from the event into the message, so the agent receives
				// exactly the files the event named.
				outgoingMessage = new OutgoingUploadFilesMessage(context.getEpID(), ((AgentUploadFilesEvent) request).getFilesList());
			}
		}

		LOG.trace("Exit build()::{}", outgoingMessage);
		return outgoingMessage;
	}
}
