package com.evvirex.epm.tcpagent.fsm;

/**
 * Carries the rejecting state and the message. getMessage() is null here; the text comes from
 * toString().
 */
public class IllegalMessageException extends StateMachineException {

    private State state;
    private Object receivedMessage;

    public IllegalMessageException(State state, Object receivedMessage) {
        this.state = state;
        this.receivedMessage = receivedMessage;
    }

    public Object getReceivedMessage() {
        return receivedMessage;
    }

    @Override
    public String toString() {
        return "received unexpected message in state " + state.getClass().getSimpleName() + ", of type " + receivedMessage.getClass().getName();
    }
}
