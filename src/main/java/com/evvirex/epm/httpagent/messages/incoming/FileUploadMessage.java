/*
 * Endpoint message tagged FileUpload. It stores nothing itself and passes the three ids and the
 * parsed payload to the base class.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class FileUploadMessage extends IncomingEndpointMessage {
    public FileUploadMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.FileUpload, epId, configId, enabledMonitorsConfigId, messagePayload );
    }
}
