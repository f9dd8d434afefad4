package com.evvirex.mdg.dc.fsm.events;

/**
 * Result of registering the collector's device context with the EPM services.
 */
public class DeviceContextRegistrationCompleted implements Event {

    private boolean successful;

    public DeviceContextRegistrationCompleted(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return "DeviceContextRegistrationCompleted{" +
                "successful=" + successful +
                '}';
    }
}
