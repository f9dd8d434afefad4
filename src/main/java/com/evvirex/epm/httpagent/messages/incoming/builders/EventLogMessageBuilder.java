/*
 * Creates an EventLogMessage for an incoming event-log upload; the endpoint ID, configuration IDs
 * and raw message data are forwarded unparsed, and the agent context argument is not used.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.EventLogMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class EventLogMessageBuilder implements EndpointMessageBuilder {
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new EventLogMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
