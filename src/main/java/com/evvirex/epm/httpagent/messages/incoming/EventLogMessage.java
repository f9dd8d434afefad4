/*
 * Endpoint message tagged EventLog. Its parsed payload goes to IncomingEndpointMessage, where
 * getMessagePayload returns it, and the three ids are stored the same way as for every other
 * endpoint message.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogMessage extends IncomingEndpointMessage {
    private static Logger LOG = LoggerFactory.getLogger( EventLogMessage.class );

    public EventLogMessage( int epId, int configId, int enabledMonitorsConfigId, IncomingMessageData messagePayload ) {
        super( IncomingMessageType.EventLog, epId, configId, enabledMonitorsConfigId, messagePayload );
    }
}
