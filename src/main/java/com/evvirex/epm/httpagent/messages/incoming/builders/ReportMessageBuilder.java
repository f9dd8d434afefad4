/*
 * Builds a ReportMessage from the endpoint id, both configuration ids and the raw message data,
 * without decoding the body.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.ReportMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMessageBuilder implements EndpointMessageBuilder {

	private static Logger LOG = LoggerFactory.getLogger(ReportMessageBuilder.class);

	/**
	 * The agent context is part of the builder contract but is not read. msgData is passed on
	 * unread.
	 */
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new ReportMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
