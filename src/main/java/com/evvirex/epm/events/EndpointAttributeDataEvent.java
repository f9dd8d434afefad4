/*
 * Event carrying attribute data reported for one endpoint: its ID, the account ID, its endpoint
 * type descriptor and a map from Integer keys to String values.
 */
package com.evvirex.epm.events;

import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;

import java.util.Map;

public class EndpointAttributeDataEvent implements Event {

    private int epId;
    private int accountId;
    private EndpointTypeDescriptor endPointType;
    private Map<Integer, String> attributes;

    public EndpointAttributeDataEvent(int epId, int accountId, EndpointTypeDescriptor endPointType,
            Map<Integer, String> attributes) {
        super();
        this.epId = epId;
        this.accountId = accountId;
        this.endPointType = endPointType;
        // The map is stored as given and returned as the same reference by getAttributes, so later
        // changes by the caller are visible to consumers.
        this.attributes = attributes;
    }

    public EndpointTypeDescriptor getEndpointTypeDescriptor() {
        return endPointType;
    }

    public int getEpId() {
        return epId;
    }

    public int getAccountId() {
        return accountId;
    }

    public Map<Integer, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // Leaves out accountId, so two events that differ only by account print the same.
        return "EndpointAttributeDataEvent{" + "epId=" + epId + ", endPointType=" + endPointType + ", attributes="
                + attributes + '}';
    }
}
