/*
 * Event carrying a new log configuration for one endpoint's agent, as raw bytes.
 */
package com.evvirex.epm.events;

public class AgentLogConfigChangeEvent implements Event {

    private int endpointID;

    private byte[] newLogConfig;

    public AgentLogConfigChangeEvent(int endpointID, byte[] newLogConfig) {
        this.endpointID = endpointID;
        // The array is stored and later returned as the same reference, so changes the caller
        // makes to it show through the getter.
        this.newLogConfig = newLogConfig;
    }

    public int getEndpointID() {
        return endpointID;
    }

    public byte[] getNewLogConfig() {
        return newLogConfig;
    }
}
