package com.evvirex.epm.events;

/**
 * Carries only the endpoint ID of the agent to shut down.
 */
public class AgentPermanentShutdownEvent implements Event {

    private int endpointID;

    public AgentPermanentShutdownEvent(int epm_id) {
        this.endpointID = epm_id;
    }

    public int getEndpointID() {
        return endpointID;
    }

}
