/*
 * Abstract base for the session-id request, response and failure types. It holds a request id and
 * the session identifying attributes as final fields set at construction, so all three subtypes
 * expose them through the same two getters.
 */
package com.evvirex.epm.httpagent.fsm.requests;

import com.evvirex.epm.httpagent.IdentifyingAttributes;

public abstract class GetSessionIdMessage {
    private final int requestId;
    private final IdentifyingAttributes sessionIdentifyingAttributes;

    /**
     * Protected, so instances exist only as one of the subclasses.
     */
    protected GetSessionIdMessage( int requestId, IdentifyingAttributes sessionIdentifyingAttributes ) {
        this.requestId = requestId;
        this.sessionIdentifyingAttributes = sessionIdentifyingAttributes;
    }

    public int getRequestId() {
        return requestId;
    }

    public IdentifyingAttributes getSessionIdentifyingAttributes() {
        return sessionIdentifyingAttributes;
    }

    @Override
    public String toString() {
        // Subclasses embed or append this text in their own toString output.
        return "GetSessionIdMessage{" +
                "requestId=" + requestId +
                ", sessionIdentifyingAttributes=" + sessionIdentifyingAttributes +
                '}';
    }
}
