package com.evvirex.epm.events;

public class AgentLogConfigChangeEvent implements Event {

    private int endpointID;

    private byte[] newLogConfig;

    public AgentLogConfigChangeEvent(int epm_id, byte[] newLogConfig) {
        this.endpointID = epm_id;
        // The array is kept as passed, not copied. Later changes by the caller show through.
        this.newLogConfig = newLogConfig;
    }

    public int getEndpointID() {
        return endpointID;
    }

    public byte[] getNewLogConfig() {
        return newLogConfig;
    }
}
