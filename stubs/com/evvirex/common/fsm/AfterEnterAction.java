/* Stand-in for the platform's state-machine on-entry action (written from its callers). */
package com.evvirex.common.fsm;

/**
 * Runs after a context has entered a state other than the one it was in; the context already
 * holds the new state.
 */
public interface AfterEnterAction<S, C> {
    void afterEnter(S previousState, C context, Object event);
}
