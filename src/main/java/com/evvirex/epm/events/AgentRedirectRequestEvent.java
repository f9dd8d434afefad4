/*
 * Event asking that an endpoint's agent be redirected to the server identified by toEPMID.
 */
package com.evvirex.epm.events;

public class AgentRedirectRequestEvent implements Event {

    private int endpointID;

    private int toEPMID;

    public AgentRedirectRequestEvent(int endpointID, int toEPMID) {
        this.endpointID = endpointID;
        this.toEPMID = toEPMID;
    }

    public int getEndpointID() {
        return endpointID;
    }

    public int getToEPMID() {
        return toEPMID;
    }
}
