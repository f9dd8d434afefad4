/*
 * Resolves state types to state instances through a map supplied by setStates.
 */
package com.evvirex.mdg.dc.fsm;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStateFactory implements StateFactory {

    private static Logger LOG = LoggerFactory.getLogger(DefaultStateFactory.class);

    private Map<State.Type, State> states = new HashMap<State.Type, State>();

    public void setStates(Map<State.Type, State> states) {
        this.states = states;
    }

    @Override
    public State getState(State.Type stateType) {
        // Returns null for a type with no entry; the map passed to setStates is held by reference,
        // so later changes to it are seen here.
        return states.get(stateType);
    }


}
