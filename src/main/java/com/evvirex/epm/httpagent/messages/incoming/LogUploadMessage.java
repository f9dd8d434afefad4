/*
 * Endpoint message tagged LogUpload. It adds no state and passes the three ids and the parsed
 * payload straight to IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class LogUploadMessage extends IncomingEndpointMessage {

    public LogUploadMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.LogUpload, epId, configId, enabledMonitorsConfigId, messagePayload );
    }

}
