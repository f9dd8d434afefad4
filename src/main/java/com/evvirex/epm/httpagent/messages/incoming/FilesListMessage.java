/*
 * Endpoint message tagged FilesList. It adds no state of its own and forwards the ids and the
 * parsed payload to IncomingEndpointMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class FilesListMessage extends IncomingEndpointMessage {
    public FilesListMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.FilesList, epId, configId, enabledMonitorsConfigId, messagePayload );
    }
}
