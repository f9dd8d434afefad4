/* Stand-in for the platform's AgentLogUploadMessage: operator command to collect an endpoint's logs (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentLogUploadMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;
    private String correlationID;

    private AgentLogUploadMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }

    public String getCorrelationID() {
        return correlationID;
    }
}
