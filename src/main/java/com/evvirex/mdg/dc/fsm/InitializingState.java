/*
 * Starting state of a data collector. Any request it receives is first passed to the registered
 * handlers, then triggers a device context registration retry and a move to
 * AwaitingDeviceRegistration.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.RetryDeviceContextRegistrationRequest;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the initial state of the data collector
 */
public class InitializingState extends PreConfiguredState {

    private static Logger LOG = LoggerFactory.getLogger(InitializingState.class);

    private EventBus eventBus;

    public InitializingState(EventBus eventBus) {
        super(State.Type.Initializing);
        this.eventBus = eventBus;
    }

    @Override
    public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {

    }

    @Override
    public State handleRequest(DataCollectorContext context, DataCollectorRequest dataCollectorRequest) {
        LOG.trace("Enter handle()::");
        State nextState;
        // The state returned by the handlers is ignored; the transition below is taken for every
        // request, whatever its type.
        super.handleRequest(context, dataCollectorRequest);
        LOG.debug("request for device context {}", context);
        // Posted before the next state is returned; stateFactory must have been set for the lookup
        // that follows.
        eventBus.post(new RetryDeviceContextRegistrationRequest(context));
        nextState = stateFactory.getState(State.Type.AwaitingDeviceRegistration);
        LOG.trace("Exit handle():: {}", nextState);
        return nextState;
    }

    @Override
    public void onExit(DataCollectorContext dataCollectorContext) {

	}

}
