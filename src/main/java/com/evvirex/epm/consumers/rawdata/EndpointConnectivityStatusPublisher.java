/*
 * Sends a map of endpoint connectivity statuses to EpmServices as a single no-wait request.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.EpConnectivityStatusMessage;
import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;
import com.evvirex.wellknownplaces.EP_STATUS;

import java.util.Map;

public class EndpointConnectivityStatusPublisher extends BasePublisher{

    protected EndpointConnectivityStatusPublisher(CLApi clApi) {
        super(clApi);
    }
    
    public void publish(Map<Integer, EP_STATUS> connectivityStatuses) {
        LOG.info("sending [{}] connectivity statuses ",connectivityStatuses.size());
        // An empty map is still sent. The no-wait path bypasses sendMessage, so failures reach the
        // caller without raising the availability alarm.
        CLMessage clMessage = new CLMessage(new EpConnectivityStatusMessage(connectivityStatuses) ,true);
        // send message as nowait request
        clRequestNoWait(clMessage, CLDestination.EpmServices);
    }

}
