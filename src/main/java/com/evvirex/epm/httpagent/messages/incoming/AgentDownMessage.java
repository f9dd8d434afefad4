/*
 * Endpoint message tagged AgentDown. It adds no state and passes the three ids and the payload to
 * IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class AgentDownMessage extends IncomingEndpointMessage {
    public AgentDownMessage(int epId, int configId, int enabledMonitorConfigId, IncomingMessageData messagePayload) {
        super(IncomingMessageType.AgentDown, epId, configId, enabledMonitorConfigId, messagePayload);
    }
}
