package com.evvirex.epm.events;

/**
 * Carries only the endpoint ID whose log upload should start.
 */
public class AgentStartLogUploadEvent implements Event {

    private int epm_id;

    public AgentStartLogUploadEvent(int epm_id) {
        this.epm_id = epm_id;
    }

    public int getEndpointID() {
        return epm_id;
    }
}
