/*
 * Holds an endpoint id together with a map of single attribute values keyed by integer. The map
 * starts null, and the setter stores the given map itself.
 */
package com.evvirex.epm.comm.messages;

import java.util.Map;

public class ReportingEndpointStaticAttributes {

    private int epId;
    private Map<Integer, Object> singleAttrValues;

    public int getEpId() {
        return epId;
    }

    public void setEpId(int epId) {
        this.epId = epId;
    }

    public Map<Integer, Object> getSingleAttrValues() {
        return singleAttrValues;
    }

    public void setSingleAttrValues(Map<Integer, Object> singleAttrValues) {
        this.singleAttrValues = singleAttrValues;
    }
}
