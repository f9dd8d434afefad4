/*
 * Holds the path id of a session whose disconnect did not go through; the id is set once by the
 * constructor and read back only through the getter and toString.
 */
package com.evvirex.epm.httpagent.fsm.requests;

public class DisconnectSessionFailed {
    private int pathId;

    public DisconnectSessionFailed( int pathId ) {
        this.pathId = pathId;
    }

    public int getPathId() {
        return pathId;
    }

    @Override
    public String toString() {
        return "DisconnectSessionFailed{" +
                "pathId=" + pathId +
                '}';
    }
}
