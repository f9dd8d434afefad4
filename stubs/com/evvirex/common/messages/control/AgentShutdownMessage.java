/* Stand-in for the platform's AgentShutdownMessage: operator command to permanently shut down the agent of an endpoint (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentShutdownMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;

    private AgentShutdownMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }
}
