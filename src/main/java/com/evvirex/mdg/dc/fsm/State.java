/*
 * Base of the data collector state machine: each state has a fixed Type and dispatches requests
 * and events to handlers looked up by the exact class of the incoming object. Handlers return the
 * next state, and a null return or a missing handler leaves the machine in the current state.
 * Subclasses reach other states through the injected StateFactory and define their own onEnter and
 * onExit actions.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.events.Event;
import com.evvirex.mdg.dc.fsm.events.EventHandler;
import com.evvirex.mdg.dc.fsm.requests.DataCollectorRequestHandler;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the state a collector for specific device is in
 */
public abstract class State {
    public enum Type{
        Ready, Stopped, Rejected, Initializing, AwaitingConfiguration, AwaitingDeviceRegistration, Disabled
    }
    private static Logger LOG = LoggerFactory.getLogger(State.class);
    private Type type;
    /**
     * Set through setStateFactory and used by subclasses to look up the instance for a target
     * Type; it is null until set.
     */
    protected StateFactory stateFactory;
    /**
     * Keyed by concrete class; the setters replace these maps, and with the default empty maps
     * every request and event leaves the state unchanged.
     */
    private Map<Class<? extends DataCollectorRequest>,DataCollectorRequestHandler> dcRequestHandlers = new HashMap<Class<? extends DataCollectorRequest>, DataCollectorRequestHandler>();
    private Map<Class<? extends Event>,EventHandler> dcEventHandlers = new HashMap<Class<? extends Event>, EventHandler>();

    public State(Type type) {
        this.type = type;
    }

    public void setStateFactory(StateFactory stateFactory) {
        this.stateFactory = stateFactory;
    }

    public void setDcRequestHandlers(Map<Class<? extends DataCollectorRequest>, DataCollectorRequestHandler> dcRequestHandlers) {
        this.dcRequestHandlers = dcRequestHandlers;
    }

    public void setDcEventHandlers(Map<Class<? extends Event>, EventHandler> dcEventHandlers) {
        this.dcEventHandlers = dcEventHandlers;
    }

    public Type getType() {
        return type;
    }
    
    @Override
	public String toString() {
		return "State{" +
				"type=" + type +
				'}';
	}
    
	public abstract void onEnter(DataCollectorContext dataCollectorContext, State previousState); 

	public abstract void onExit(DataCollectorContext dataCollectorContext);
	
    public State handleEvent(DataCollectorContext context, Event dcEvent) {
        LOG.trace("Enter handle():: context {} , dcEvent{}", context, dcEvent);
        // The lookup uses the event's runtime class, so a handler registered for a supertype does
        // not match a subclass event, and a null event throws before any handler is reached.
        EventHandler handler = dcEventHandlers.get(dcEvent.getClass());
        State nextState = null;
        if(handler!=null){
            nextState = handler.handle(context,dcEvent);
        }
        else{
        	LOG.debug("no handler found for event , doing nothing");
        }

        //if handlers does not return any state , it means that state should not change
        if(nextState==null){
            // A null from a handler and a missing handler both resolve to this, so the method
            // never returns null.
            nextState = this;
        }
        LOG.trace("Exit handle():: nextState {}", nextState);
        return nextState;
    }

    public State handleRequest(DataCollectorContext context, DataCollectorRequest dataCollectorRequest) {
    	// The class name is only built when trace logging is on, but the request must still be
    	// non-null because its class is read for the lookup below.
    	if(LOG.isTraceEnabled()){
    		LOG.trace("Enter handle():: context {} , dataCollectorRequest {}", context, dataCollectorRequest.getClass().getName());
    	}
        DataCollectorRequestHandler reqHandler = dcRequestHandlers.get(dataCollectorRequest.getClass());
        State nextState = null;
        if(reqHandler!=null){
            nextState = reqHandler.handle(context,dataCollectorRequest);
        }
        else if(LOG.isDebugEnabled()){
        	LOG.debug("no handler found for request {}, doing nothing", dataCollectorRequest.getClass().getName());
        }

        //if handlers does not return any state , it means that state should not change
        if(nextState==null){
            nextState = this;
        }
        LOG.trace("Exit handle():: nextState {}", nextState);
        return nextState;
    }





}
