/*
 * Event reporting a change in one endpoint's connectivity status.
 */
package com.evvirex.epm.events;

import com.evvirex.wellknownplaces.EP_STATUS;

public class EndpointConnectivityEvent implements Event {

    private int epId;
    private EP_STATUS connectivityStatus;

    public EndpointConnectivityEvent(int epId, EP_STATUS connectivityStatus) {
        super();
        this.epId = epId;
        // The status object is stored as given, with no null check.
        this.connectivityStatus = connectivityStatus;
    }

    public int getEpId() {
        return epId;
    }

    public EP_STATUS getConnectivityStatus() {
        return connectivityStatus;
    }
}
