/*
 * Turns a get-configuration request into a GetConfigurationMessage built from the endpoint ID and
 * configuration IDs only.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.GetConfigurationMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetConfigurationMessageBuilder implements EndpointMessageBuilder {

	private static Logger LOG = LoggerFactory.getLogger(GetConfigurationMessageBuilder.class);

	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		// Both msgData and the agent context are dropped, so no request body content reaches the
		// resulting message.
		return new GetConfigurationMessage(epId, configId, enabledMonitorsConfigId);
	}
}
