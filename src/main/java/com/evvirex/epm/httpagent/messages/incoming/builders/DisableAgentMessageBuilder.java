/*
 * Wraps a disable-agent request in a DisableAgentMessage, forwarding the endpoint ID, both
 * configuration IDs and the message data unchanged; the agent context plays no part in the result.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.DisableAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class DisableAgentMessageBuilder implements EndpointMessageBuilder {
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new DisableAgentMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
