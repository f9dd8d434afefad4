/*
 * Endpoint message tagged KeepAlive. It is built through the payload-less base constructor, so its
 * payload is null.
 */
package com.evvirex.epm.httpagent.messages.incoming;

public class KeepAliveMessage extends IncomingEndpointMessage {
    public KeepAliveMessage(int epId, int configId, int enabledMonitorsConfigId) {
        super(IncomingMessageType.KeepAlive, epId, configId, enabledMonitorsConfigId);
    }
}
