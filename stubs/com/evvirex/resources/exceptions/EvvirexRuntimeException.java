/* Stand-in for the platform's EvvirexRuntimeException: the unchecked base of the project's own exceptions (written from its callers). */
package com.evvirex.resources.exceptions;

public class EvvirexRuntimeException extends RuntimeException {

    public EvvirexRuntimeException(String message) {
        super(message);
    }
}
