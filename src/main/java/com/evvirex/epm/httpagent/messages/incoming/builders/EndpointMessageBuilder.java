/*
 * Common contract for turning one incoming endpoint request into a typed message from the endpoint
 * ID, agent context, both configuration IDs and the message data.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public interface EndpointMessageBuilder {
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData);
}
