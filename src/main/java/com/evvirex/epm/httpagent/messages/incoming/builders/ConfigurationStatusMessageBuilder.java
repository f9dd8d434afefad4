/*
 * Produces a ConfigurationStatusMessage for an endpoint's configuration status report.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.ConfigurationStatusMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationStatusMessageBuilder implements EndpointMessageBuilder {

	private static Logger LOG = LoggerFactory.getLogger(ConfigurationStatusMessageBuilder.class);

	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		// Passes the endpoint ID, both configuration IDs and the raw message data straight
		// through; the agent context is ignored and no parsing or validation happens here.
		return new ConfigurationStatusMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
