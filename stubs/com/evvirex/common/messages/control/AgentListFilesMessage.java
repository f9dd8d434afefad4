/* Stand-in for the platform's AgentListFilesMessage: operator command to ask the agent of an endpoint for its files list (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentListFilesMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;

    private AgentListFilesMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }
}
