/*
 * Returns the state instance registered for a state type.
 */
package com.evvirex.mdg.dc.fsm;

public interface StateFactory {

    State getState(State.Type stateType);
}
