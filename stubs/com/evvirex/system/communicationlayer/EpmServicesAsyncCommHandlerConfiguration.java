/* Stand-in for the platform's configuration of an AsyncCommHandlerImpl talking to EPM services (written from its callers). */
package com.evvirex.system.communicationlayer;

import com.evvirex.common.messages.epmservices.MessageProcessingConfiguration;

public class EpmServicesAsyncCommHandlerConfiguration {
    private final CLDestination destination;
    private final MessageProcessingConfiguration messageProcessingConfiguration;

    /**
     * @param destination the component the handler serves: answers and messages for it come back there
     */
    public EpmServicesAsyncCommHandlerConfiguration(CLDestination destination, MessageProcessingConfiguration messageProcessingConfiguration) {
        this.destination = destination;
        this.messageProcessingConfiguration = messageProcessingConfiguration;
    }

    public CLDestination getDestination() {
        return destination;
    }
}
