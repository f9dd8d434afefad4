/*
 * Wraps the single endpoint id whose configuration is to be fetched; the id is assigned only by
 * the constructor.
 */
package com.evvirex.epm.httpagent.fsm.requests;

public class GetEPConfiguration {
    private int epId;
    public GetEPConfiguration( int epId ) {
        this.epId = epId;
    }

    public int getEpId() {
        return epId;
    }

    @Override
    public String toString() {
        return "GetEPConfiguration{" +
                "epId=" + epId +
                '}';
    }
}
