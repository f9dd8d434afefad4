/*
 * Endpoint message tagged SessionDisconnect. Its payload is null because it uses the short base
 * constructor, and the path id of the affected session is kept in its own field.
 */
package com.evvirex.epm.httpagent.messages.incoming;

public class SessionDisconnectMessage extends IncomingEndpointMessage {
    private int pathId;

    public SessionDisconnectMessage( int epId, int configId, int enabledMonitorsConfigId, int pathId ) {
        super( IncomingMessageType.SessionDisconnect, epId, configId, enabledMonitorsConfigId );
        this.pathId = pathId;
    }

    public int getPathId() {
        return pathId;
    }

    @Override
    public String toString() {
        return "SessionDisconnectMessage{" +
                "pathId=" + pathId +
                "} " + super.toString();
    }
}
