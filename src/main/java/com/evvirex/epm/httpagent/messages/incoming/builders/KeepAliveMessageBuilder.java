/*
 * Builds a KeepAliveMessage from the endpoint ID and both configuration IDs.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.KeepAliveMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

/**
 * Takes care of KeepAlive message.
 */
public class KeepAliveMessageBuilder implements EndpointMessageBuilder {

	/**
	 * The message needs nothing from the request payload: msgData and the agent context are both
	 * ignored, so the result depends only on the three IDs.
	 */
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new KeepAliveMessage(epId, configId, enabledMonitorsConfigId);
	}
}
