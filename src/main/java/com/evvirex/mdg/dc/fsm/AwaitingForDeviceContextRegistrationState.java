/*
 * Waits for the result of a device context registration and picks the next state from the
 * DeviceContextRegistrationCompleted event; entering and leaving do nothing.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.events.DeviceContextRegistrationCompleted;
import com.evvirex.mdg.dc.fsm.events.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwaitingForDeviceContextRegistrationState extends PreConfiguredState implements EventHandler<DeviceContextRegistrationCompleted> {

    private static Logger LOG = LoggerFactory.getLogger(AwaitingForDeviceContextRegistrationState.class);

    public AwaitingForDeviceContextRegistrationState( ) {
        super(State.Type.AwaitingDeviceRegistration);
    }

	@Override
	public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {
	}

	@Override
	public void onExit(DataCollectorContext dataCollectorContext) {

	}

	@Override
	public State handle(DataCollectorContext context,
			DeviceContextRegistrationCompleted event) {

		LOG.trace("Enter handle():: {},{}", context, event);
        State nextState;
        // On failure the machine goes back to Initializing, whose handleRequest posts a new
        // registration request on the next request. On success it goes to AwaitingConfiguration,
        // whose onEnter requests configuration only when the previous state has this state's type.
        if(!event.isSuccessful()){
            LOG.info( "failure in registration of device context occurred , trying to re-initialize the data collector context");
            nextState = stateFactory.getState(State.Type.Initializing);
        }
        else{
        	nextState = stateFactory.getState(State.Type.AwaitingConfiguration);
        }
        LOG.trace("Exit handle():: {}", nextState);
        return nextState;
	}

}
