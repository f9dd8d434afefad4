/*
 * Abstract base for messages tied to an endpoint. On top of the type kept by IncomingMessage, it
 * stores the endpoint id, the configuration id, the enabled-monitor configuration id and an
 * optional parsed payload. Subclasses pick one of two constructors: the public one leaves the
 * payload null, and the protected one takes it as given.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IncomingEndpointMessage extends IncomingMessage {
    private static Logger LOG = LoggerFactory.getLogger( IncomingEndpointMessage.class );
    private int epId;
    private int configId;
    private int enabledMonitorConfigId;
    private IncomingMessageData messagePayload;

    public IncomingEndpointMessage( IncomingMessageType messageType, int epId, int configId, int enabledMonitorConfigId ) {
        // Delegating with null means getMessagePayload returns null for messages built this way,
        // such as keep-alive or session messages, so readers of the payload must handle null.
        this( messageType, epId, configId, enabledMonitorConfigId, null );
    }

    protected IncomingEndpointMessage( IncomingMessageType messageType, int epId, int configId, int enabledMonitorConfigId, IncomingMessageData messagePayload ) {
        // The message type is stored by IncomingMessage, so getMessageType works the same for
        // every subclass.
        super( messageType );
        this.epId = epId;
        this.configId = configId;
        this.enabledMonitorConfigId = enabledMonitorConfigId;
        this.messagePayload = messagePayload;
    }

    public int getEpId() {
        return epId;
    }

    public int getConfigId() {
        return configId;
    }

    public IncomingMessageData getMessagePayload() {
        return messagePayload;
    }

    public int getEnabledMonitorConfigId() {
        return enabledMonitorConfigId;
    }

    @Override
    public String toString() {
        // The payload is not included in this text; only the three ids appear, followed by the
        // base text with the message type.
        return "IncomingEndpointMessage{" +
                "epId=" + epId +
                ", configId=" + configId +
                ", enabledMonitorConfigId=" + enabledMonitorConfigId +
                "} " + super.toString();
    }
}
