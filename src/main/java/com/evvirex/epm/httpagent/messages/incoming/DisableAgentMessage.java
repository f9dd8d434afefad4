/*
 * Endpoint message tagged DisableAgent. It fixes only the type and hands the three ids and the
 * parsed payload to IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class DisableAgentMessage extends IncomingEndpointMessage {

    public DisableAgentMessage( int epId, int configId, int enabledMonitorConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.DisableAgent, epId, configId, enabledMonitorConfigId, messagePayload );
    }
}
