/*
 * Carries a target context name and a stop or restart action as a plain value, with no validation
 * and no behaviour of its own.
 */
package com.evvirex.vdi.vcenter.dc;

/**
 * Basic request to be handled by a VCenterContext
 *
 */
public class BasicVCenterContextRequest {

    /**
     * The two actions a context can be asked to take; the consumer switches on this value.
     */
    public enum RequestType {Stop, Restart}

    private RequestType requestType;
    private String contextName;

    public BasicVCenterContextRequest(String contextName, RequestType requestType) {
        this.contextName = contextName;
        this.requestType = requestType;
    }

    public String getContextName() {
        return contextName;
    }


    public RequestType getRequestType() {
        return requestType;
    }

    @Override
    public String toString() {
        return "BasicVCenterContextRequest{" +
                "contextName=" + contextName +
                ", requestType=" + requestType +
                '}';
    }
}
