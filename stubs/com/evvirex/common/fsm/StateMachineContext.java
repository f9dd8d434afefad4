/* Stand-in for the platform's state-machine context: the object that holds the current state (written from its callers). */
package com.evvirex.common.fsm;

public interface StateMachineContext<S> {
    S getState();

    void setState(S state);
}
