/*
 * Endpoint message tagged GetConfiguration. It is built through the payload-less base constructor,
 * so its payload is always null.
 */
package com.evvirex.epm.httpagent.messages.incoming;

public class GetConfigurationMessage extends IncomingEndpointMessage {
    public GetConfigurationMessage(int epId, int configId, int enabledMonitorsConfigId) {
        super(IncomingMessageType.GetConfiguration, epId, configId, enabledMonitorsConfigId);
    }

}
