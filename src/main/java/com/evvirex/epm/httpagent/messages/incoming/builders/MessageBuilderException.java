package com.evvirex.epm.httpagent.messages.incoming.builders;

/**
 * Thrown when an incoming message cannot be built from the parsed agent data.
 */
public class MessageBuilderException extends RuntimeException {

    public MessageBuilderException(String message) {
        super(message);
    }

    public MessageBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
