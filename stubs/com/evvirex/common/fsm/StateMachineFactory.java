/* Stand-in for the platform's state-machine factory (written from its callers). */
package com.evvirex.common.fsm;

public interface StateMachineFactory<S> {
    StateMachine<S> getStateMachine();
}
