/*
 * Carries the state left and the state entered; the SaaS capping policy posts one on the event bus
 * each time its state machine enters a state.
 */
package com.evvirex.mdg.datacapping;

public class DataCappingStateChangedEvent {
    private DataCappingState fromState;
    private DataCappingState toState;

    public DataCappingStateChangedEvent(DataCappingState fromState, DataCappingState toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    public DataCappingState getFromState() {
        return fromState;
    }

    public DataCappingState getToState() {
        return toState;
    }

    @Override
    public String toString() {
        return "DataCappingStateChangedEvent{" +
                "fromState=" + fromState +
                ", toState=" + toState +
                '}';
    }
}
