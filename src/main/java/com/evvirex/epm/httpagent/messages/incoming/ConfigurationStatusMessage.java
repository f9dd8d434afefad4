/*
 * Endpoint message tagged ConfigurationStatus. The subclass adds no state and forwards the
 * endpoint, configuration and monitor-config ids plus the payload unchanged to the base.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;

public class ConfigurationStatusMessage extends IncomingEndpointMessage {
    public ConfigurationStatusMessage(int epId, int configId, int enabledMonitorConfigId, IncomingMessageData messagePayload) {
        super(IncomingMessageType.ConfigurationStatus, epId, configId, enabledMonitorConfigId, messagePayload);
    }
}
