/*
 * Failure outcome of a session-id exchange that adds no fields of its own. It carries the same
 * request id and identifying attributes as GetSessionIdMessage, and its toString wraps the base
 * text.
 */
package com.evvirex.epm.httpagent.fsm.requests;

import com.evvirex.epm.httpagent.IdentifyingAttributes;

public class GetSessionIdFailed extends GetSessionIdMessage {
    public GetSessionIdFailed( int requestId, IdentifyingAttributes sessionIdentifyingAttributes ) {
        super( requestId, sessionIdentifyingAttributes );
    }

    @Override
    public String toString() {
        return "GetSessionIdFailed{" +
                super.toString() +
                '}';
    }
}
