/* Stand-in for the platform's EvvirexInternalNonRollbackException: an unchecked internal failure (written from its callers). */
package com.evvirex.resources.exceptions;

public class EvvirexInternalNonRollbackException extends RuntimeException {

    public EvvirexInternalNonRollbackException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvvirexInternalNonRollbackException(Throwable cause) {
        super(cause);
    }
}
