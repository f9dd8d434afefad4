/*
 * Endpoint message tagged StopAgent. It adds no state and passes the three ids and the payload to
 * IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class StopAgentMessage extends IncomingEndpointMessage {
    public StopAgentMessage(int epId, int configId, int enabledMonitorConfigId, IncomingMessageData messagePayload) {
        super(IncomingMessageType.StopAgent, epId, configId, enabledMonitorConfigId, messagePayload);
    }
}
