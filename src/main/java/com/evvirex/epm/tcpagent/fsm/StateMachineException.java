package com.evvirex.epm.tcpagent.fsm;

/**
 * Checked exception for an event a state cannot handle.
 */
public class StateMachineException extends Exception {

    public StateMachineException() {

    }

    public StateMachineException(String message) {
        super(message);
    }
}
