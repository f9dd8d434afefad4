/*
 * Endpoint message tagged Tuple. It stores nothing itself and forwards the three ids and the
 * parsed payload to the base class.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class TupleMessage extends IncomingEndpointMessage {
    public TupleMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.Tuple, epId, configId, enabledMonitorsConfigId, messagePayload );
    }
}
