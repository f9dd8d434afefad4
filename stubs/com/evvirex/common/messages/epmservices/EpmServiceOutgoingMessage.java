/* Stand-in for the platform's EpmServiceOutgoingMessage: base of the EPM services replies that callers tell apart by message type (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class EpmServiceOutgoingMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum MessageType {
        ErrorResponse,
        NewEpMessageResponse,
        NewSessionMessageResponse,
        PathDisconnectedMessageResponse,
        GetEpConfigParamsMessageResponse,
        NewMobileEpMessageResponse,
        NewHostEpMessageResponse,
        GetConnectedVdiEndpointsMessageResponse
    }

    private MessageType messageType;

    protected EpmServiceOutgoingMessage(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
