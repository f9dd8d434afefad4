/* Stand-in for the platform's component error: a component's failure reported to the platform (written from its callers). */
package com.evvirex.system.platforminvoker;

public class ComponentError extends Exception {

    public ComponentError(String message, Throwable cause) {
        super(message, cause);
    }
}
