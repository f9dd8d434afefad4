/* Stand-in for the platform's failure to read the monitor configuration (attribute catalogue) (written from its callers). */
package com.evvirex.common.monitors;

public class MonitorConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MonitorConfigurationException(String message) {
        super(message);
    }

    public MonitorConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
