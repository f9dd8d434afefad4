/*
 * Event naming the endpoint whose agent is to shut down permanently.
 */
package com.evvirex.epm.events;

public class AgentPermanentShutdownEvent implements Event {

    private int endpointID;

    public AgentPermanentShutdownEvent(int endpointID) {
        this.endpointID = endpointID;
    }

    public int getEndpointID() {
        return endpointID;
    }

}
