/*
 * Event asking that an endpoint's agent stop, recording which side made the request.
 */
package com.evvirex.epm.events;

public class AgentStopEvent implements Event {

    /**
     * Server or Agent; consumers can branch on this to handle a stop the agent asked for
     * differently from one the server ordered.
     */
    public enum StopRequester {
        Server, Agent,
    }

    private int endpointID;

    private StopRequester stopRequester;

    public AgentStopEvent(int endpointID, StopRequester stopRequester) {
        this.endpointID = endpointID;
        this.stopRequester = stopRequester;
    }

    public int getEndpointID() {
        return endpointID;
    }

    public StopRequester getStopRequester() {
        return stopRequester;
    }

}
