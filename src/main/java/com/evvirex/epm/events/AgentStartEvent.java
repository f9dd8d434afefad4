/*
 * Event naming the endpoint whose agent is to start.
 */
package com.evvirex.epm.events;

public class AgentStartEvent implements Event {

    private int endpointID;

    public AgentStartEvent(int endpointID) {
        this.endpointID = endpointID;
    }

    public int getEndpointID() {
        return endpointID;
    }

}
