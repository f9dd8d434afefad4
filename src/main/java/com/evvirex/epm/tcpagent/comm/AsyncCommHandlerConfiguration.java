package com.evvirex.epm.tcpagent.comm;

import com.evvirex.common.messages.epmservices.MessageProcessingConfiguration;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.EpmServicesAsyncCommHandlerConfiguration;

//==============================================================================
//==============================================================================

/**
 * Configure the destination and message processing at the comm handler
 * for messages to be passed up the stack
 */
public class AsyncCommHandlerConfiguration extends EpmServicesAsyncCommHandlerConfiguration {
	//==============================================================================
	//==============================================================================

	/**
	 * Uses the current EPM as destination
	 * @param messageProcessingConfiguration
	 */
	public AsyncCommHandlerConfiguration(MessageProcessingConfiguration messageProcessingConfiguration) {
		super(CLDestination.CurrentEPM, messageProcessingConfiguration);
	}


}
