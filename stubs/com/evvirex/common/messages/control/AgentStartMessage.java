/* Stand-in for the platform's AgentStartMessage: operator command to start the agent of an endpoint (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentStartMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;

    private AgentStartMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }
}
