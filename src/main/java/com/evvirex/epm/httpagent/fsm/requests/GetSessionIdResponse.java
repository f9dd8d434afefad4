/*
 * Successful reply to a session-id request. It keeps the request id and identifying attributes
 * from GetSessionIdMessage and adds the NewEPMessage.GetSessionIdResponse it was built with, which
 * the getter returns unchanged.
 */
package com.evvirex.epm.httpagent.fsm.requests;

import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.epm.httpagent.IdentifyingAttributes;

public class GetSessionIdResponse extends GetSessionIdMessage {

    /**
     * Not declared final, but only the constructor assigns it.
     */
    private NewEPMessage.GetSessionIdResponse newSessionEPResponse;

    public GetSessionIdResponse( int requestId, IdentifyingAttributes sessionIdentifyingAttributes, NewEPMessage.GetSessionIdResponse newSessionEPResponse ) {
        super( requestId, sessionIdentifyingAttributes );
        this.newSessionEPResponse = newSessionEPResponse;
    }

    public NewEPMessage.GetSessionIdResponse getNewSessionEPResponse() {
        return newSessionEPResponse;
    }

    @Override
    public String toString() {
        return "GetSessionIdResponse{" +
                "newSessionEPResponse=" + newSessionEPResponse +
                "} " + super.toString();
    }
}
