/*
 * Event naming the endpoint whose agent is asked to list its files.
 */
package com.evvirex.epm.events;

public class AgentListFilesEvent implements Event {

    private int endpointID;

    public AgentListFilesEvent(int endpointID) {
        this.endpointID = endpointID;
    }

    public int getEndpointID() {
        return endpointID;
    }
}
