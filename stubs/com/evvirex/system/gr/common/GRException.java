/* Stand-in for the platform's configuration repository (GR) error; unchecked, as its callers use it (written from its callers). */
package com.evvirex.system.gr.common;

public class GRException extends RuntimeException {

    public GRException(String message) {
        super(message);
    }

    public GRException(String message, Throwable cause) {
        super(message, cause);
    }
}
