/*
 * Buffers the latest connectivity status per endpoint id between drains; a second event for the
 * same endpoint replaces the first.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.epm.events.EndpointConnectivityEvent;
import com.evvirex.wellknownplaces.EP_STATUS;

import java.util.HashMap;
import java.util.Map;

public class EPConnectionStatusDataRepo {

    Map<Integer, EP_STATUS> epConnectionStatuses;

    public EPConnectionStatusDataRepo() {
        epConnectionStatuses = new HashMap<>();
    }
    
    public synchronized void add(EndpointConnectivityEvent connectivityEvent) {
        epConnectionStatuses.put(connectivityEvent.getEpId(), connectivityEvent.getConnectivityStatus());
    }

    public synchronized Map<Integer, EP_STATUS> remove() {
        // Swaps in an empty map under the lock, so the caller owns the returned map and later adds
        // go to the new one.
        Map<Integer, EP_STATUS> copy = this.epConnectionStatuses;
        epConnectionStatuses = new HashMap<>();
        return copy;
    } 
    
    

}
