package com.evvirex.epm.httpagent.messages.incoming.parsers;

/**
 * Thrown when an incoming agent request cannot be parsed.
 */
public class ParserException extends RuntimeException {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
