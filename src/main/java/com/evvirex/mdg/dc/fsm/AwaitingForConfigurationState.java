/*
 * Waits for a data collector's configuration after its device context is registered, and fetches
 * it again when the result comes back empty. Entering from AwaitingDeviceRegistration replays any
 * stored handshake request through handleRequest, then posts an
 * UpdateDataCollectorWithConfigurationRequest on the event bus. A SetDataCollectorConfiguration
 * event then takes one of two paths. If the context has a configuration hash code, the event moves
 * the machine to the mode state. If not, it sets a context attribute and stays here, and the next
 * request seen posts the configuration request again.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.configuration.UpdateDataCollectorWithConfigurationRequest;
import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.events.EventHandler;
import com.evvirex.mdg.dc.fsm.events.SetDataCollectorConfiguration;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwaitingForConfigurationState extends PreConfiguredState implements EventHandler<SetDataCollectorConfiguration> {

    private static Logger LOG = LoggerFactory.getLogger(AwaitingForConfigurationState.class);
    /**
     * Context attribute key shared by handle and shouldRefetchConfiguration: handle sets it to
     * TRUE on a failed fetch, and shouldRefetchConfiguration removes it once it acts on it.
     */
    private static final String FAIL_TO_GET_CONFIGURATION = "FAIL_TO_GET_CONFIGURATION";

    private EventBus eventBus;

    public AwaitingForConfigurationState(EventBus eventBus) {
        super(State.Type.AwaitingConfiguration);
        this.eventBus = eventBus;
    }

	@Override
	public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {
        if(!operationalConfiguration.isTurnOffEnterpriseLogging()) {
            LOG.info("Enter onEnter():: {},{}", dataCollectorContext, previousState);
        }
        // Only entry from AwaitingDeviceRegistration replays the handshake and posts the
        // configuration request; with any other previous state type, onEnter posts nothing.
        if(State.Type.AwaitingDeviceRegistration.equals(previousState.getType())){
        	//process handshake data - before requesting for configuration
        	processHandshake(dataCollectorContext);

            //if got here this mean that the device context was registered successfully
            //->request the configuration for the DC
            if(!operationalConfiguration.isTurnOffEnterpriseLogging()) {
                LOG.info("requesting for configuration after getting device context {}", dataCollectorContext);
            }
            eventBus.post(new UpdateDataCollectorWithConfigurationRequest(dataCollectorContext));
        }
        LOG.trace("Exit onEnter()::");
	}

    
    /**
     * handle failure in retrieval of configuration for dc by trying to re-fetch the configuration 
     */
    @Override
    public State handleRequest(DataCollectorContext context,
    		DataCollectorRequest dataCollectorRequest) {
    	// The refetch is posted first, and the request is then still handled as usual by the
    	// inherited handler lookup.
    	if(shouldRefetchConfiguration(context)){
    		LOG.info("Re-Fetching configuration for dc after failure for get configuration{}", context);
            eventBus.post(new UpdateDataCollectorWithConfigurationRequest(context));
    	}
    	return super.handleRequest(context, dataCollectorRequest);
    }
	
	/**
	 * should refetch configuration for the data collector if getting its configuration
	 * was flagged as failed. Clears the flag when returning true.
	 */
	private boolean shouldRefetchConfiguration(DataCollectorContext context){
    	// Both conditions are required, so a flagged failure whose hash code has since been set
    	// does not refetch and keeps its flag. Example: handle fails and flags, the next request
    	// reposts and removes the flag, and a second request before any reply posts nothing.
    	boolean val = context.getConfigurationHashCode()==null && 
    			Boolean.TRUE.equals(context.getAttribute(FAIL_TO_GET_CONFIGURATION)); 
    	if(val){
    		context.removeAttribute(FAIL_TO_GET_CONFIGURATION);
    	}
    	return val;
	}
	
	@Override
	public void onExit(DataCollectorContext dataCollectorContext) {

	}

	protected void processHandshake(DataCollectorContext dataCollectorContext) {
		if(dataCollectorContext.getHandshakeAttributesData()!=null){
			if(!operationalConfiguration.isTurnOffEnterpriseLogging()) {
                LOG.info("Handshake data exist... processing it before entering configuration state");
            }
			// This goes through this class's handleRequest, so the refetch check runs here too,
			// and the state it returns is ignored.
			handleRequest(dataCollectorContext, dataCollectorContext.getHandshakeAttributesData());
		}
		
	}

	@Override
	public State handle(DataCollectorContext context, SetDataCollectorConfiguration event) {
		LOG.trace("Enter handle():: {}", context);		
		State nextState;
                // A null configuration hash code is taken as a failed fetch; returning this keeps
                // the machine here until a later event brings a configuration.
                if(context.getConfigurationHashCode()==null){
                    LOG.info("Fail to get configuration for context {}, flagging that configuration should be re-fetched", context);
                    context.setAttribute(FAIL_TO_GET_CONFIGURATION, Boolean.TRUE);
                    nextState = this; 
                }
                else{
                    nextState = getNextStateByDataCollectorMode(context.getDataCollectorMode());
                }
		return nextState;
	}

}
