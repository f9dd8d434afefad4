/* Stand-in for the platform's state-machine action: handles one event in one state and names the next state (written from its callers). */
package com.evvirex.common.fsm;

/**
 * Handles an event of type E for context C and returns the state the context moves to (the
 * current state to stay).
 */
public interface Action<C, S, E> {
    S execute(C context, E event);
}
