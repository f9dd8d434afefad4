/* Stand-in for the platform's AgentStopMessage: operator command to stop the agent of an endpoint (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentStopMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;

    private AgentStopMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }
}
