/*
 * Pairs an endpoint id with a path id to ask for one session to be disconnected. Both ints are
 * assigned only in the constructor and are read back through the getters or printed by toString.
 */
package com.evvirex.epm.httpagent.fsm.requests;

public class DisconnectSessionRequest {
    private int epId;
    private int pathId;

    public DisconnectSessionRequest( int epId, int pathId ) {
        this.epId = epId;
        this.pathId = pathId;
    }

    public int getEpId() {
        return epId;
    }

    public int getPathId() {
        return pathId;
    }

    @Override
    public String toString() {
        return "DisconnectSessionRequest{" +
                "epId=" + epId +
                ", pathId=" + pathId +
                '}';
    }
}
