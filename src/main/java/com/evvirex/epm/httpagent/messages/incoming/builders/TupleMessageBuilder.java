/*
 * Creates a TupleMessage from the endpoint id, configuration ids and raw message data, and leaves
 * the payload undecoded.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.TupleMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class TupleMessageBuilder implements EndpointMessageBuilder {

	/**
	 * The agent context parameter exists only to satisfy EndpointMessageBuilder and is ignored.
	 */
	@Override
	public IncomingEndpointMessage build(int epId, HttpAgentContext agentContext, int configId, int enabledMonitorsConfigId, IncomingMessageData msgData) {
		return new TupleMessage(epId, configId, enabledMonitorsConfigId, msgData);
	}
}
