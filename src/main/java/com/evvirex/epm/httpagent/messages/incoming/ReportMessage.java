/*
 * Endpoint message tagged Report. The parameter reportMessage is stored as the base class's
 * message payload, so it is read back with getMessagePayload.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMessage extends IncomingEndpointMessage {
    private static Logger LOG = LoggerFactory.getLogger( ReportMessage.class );

    public ReportMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData reportMessage ) {
        super( IncomingMessageType.Report, epId, configId, enabledMonitorsConfigId, reportMessage );
    }
}
