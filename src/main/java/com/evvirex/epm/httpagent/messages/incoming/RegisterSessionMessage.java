/*
 * Endpoint message tagged RegisterSession. It uses the payload-less base constructor, so
 * getMessagePayload returns null, and it keeps a RegisterSessionRequestIdentifier in its own field
 * instead. toString prints that identifier first and then appends the base ids.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.epm.httpagent.RegisterSessionRequestIdentifier;

public class RegisterSessionMessage extends IncomingEndpointMessage {
    private RegisterSessionRequestIdentifier registerSessionRequestIdentifier;

    public RegisterSessionMessage( int epId, int configId, int enabledMonitorsConfigId, RegisterSessionRequestIdentifier registerSessionRequestIdentifier ) {
        super( IncomingMessageType.RegisterSession, epId, configId, enabledMonitorsConfigId );
        this.registerSessionRequestIdentifier = registerSessionRequestIdentifier;
    }

    public RegisterSessionRequestIdentifier getRegisterSessionRequestIdentifier() {
        return registerSessionRequestIdentifier;
    }

    @Override
    public String toString() {
        return "RegisterSessionMessage{" +
                "registerSessionRequestIdentifier=" + registerSessionRequestIdentifier +
                "} " + super.toString();
    }
}
