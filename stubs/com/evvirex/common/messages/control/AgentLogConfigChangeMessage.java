/* Stand-in for the platform's AgentLogConfigChangeMessage: operator command carrying a new log configuration for an endpoint's agent (written from its callers). */
package com.evvirex.common.messages.control;

public class AgentLogConfigChangeMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;
    public byte[] newLogConfig;

    private AgentLogConfigChangeMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }
}
