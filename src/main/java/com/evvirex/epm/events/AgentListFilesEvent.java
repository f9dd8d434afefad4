package com.evvirex.epm.events;

/**
 * Carries only the endpoint ID for a file-list request.
 */
public class AgentListFilesEvent implements Event {

    private int epm_id;

    public AgentListFilesEvent(int epm_id) {
        this.epm_id = epm_id;
    }

    public int getEndpointID() {
        return epm_id;
    }
}
