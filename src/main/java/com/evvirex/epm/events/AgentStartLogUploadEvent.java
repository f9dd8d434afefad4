/*
 * Event naming the endpoint whose agent should begin uploading its logs.
 */
package com.evvirex.epm.events;

public class AgentStartLogUploadEvent implements Event {

    private int endpointID;

    public AgentStartLogUploadEvent(int endpointID) {
        this.endpointID = endpointID;
    }

    public int getEndpointID() {
        return endpointID;
    }
}
