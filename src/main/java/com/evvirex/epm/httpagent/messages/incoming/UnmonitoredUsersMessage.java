/*
 * Endpoint message tagged UnmonitoredUsers. It adds no state and hands the three ids and the
 * parsed payload to IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class UnmonitoredUsersMessage extends IncomingEndpointMessage {
    public UnmonitoredUsersMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.UnmonitoredUsers, epId, configId, enabledMonitorsConfigId, messagePayload );
    }
}
