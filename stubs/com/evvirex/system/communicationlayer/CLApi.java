/* Stand-in for the platform's communication-layer API: sends payloads to queues and components, here to the in-process EPM-services stand-in, which records them (written from its callers). */
package com.evvirex.system.communicationlayer;

public class CLApi {

    public void send(CLMessage message, CLDestination destination) {
        EpmServicesStandIn.getInstance().send(null, destination, message.getPayload());
    }

    /**
     * A request whose answer, if any, goes to the replyTo component's event bus.
     */
    public void requestNoWait(CLMessage message, CLDestination destination, CLDestination replyTo) {
        if (destination == CLDestination.EpmServices) {
            EpmServicesStandIn.getInstance().request(replyTo, message.getPayload(), null, AsyncCommHandlerImpl.DEFAULT_TIMEOUT_MILLIS, null);
        } else {
            EpmServicesStandIn.getInstance().send(replyTo, destination, message.getPayload());
        }
    }
}
