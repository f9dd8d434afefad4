/*
 * Binds the inherited async communication handler configuration to the current mobile gateway
 * destination, passing the given message processing configuration to the superclass.
 */
package com.evvirex.mdg.comm;

import com.evvirex.common.messages.epmservices.MessageProcessingConfiguration;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.EpmServicesAsyncCommHandlerConfiguration;

public class AsyncCommHandlerConfiguration extends EpmServicesAsyncCommHandlerConfiguration {
    public AsyncCommHandlerConfiguration(MessageProcessingConfiguration messageProcessingConfiguration) {
        super(CLDestination.CurrentMobileGateway, messageProcessingConfiguration);
    }
}
