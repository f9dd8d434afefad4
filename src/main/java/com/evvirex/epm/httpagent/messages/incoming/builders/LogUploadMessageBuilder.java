/*
 * Creates a LogUploadMessage for an incoming log upload, passing the endpoint ID, both
 * configuration IDs and the raw message data to its constructor without reading the agent context.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.LogUploadMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class LogUploadMessageBuilder implements EndpointMessageBuilder {
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new LogUploadMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
