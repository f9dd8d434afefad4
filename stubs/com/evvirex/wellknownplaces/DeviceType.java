/* Stand-in for the platform's device type of an endpoint; the value is what endpoints report and what is stored as attribute 93 (written from its callers). */
package com.evvirex.wellknownplaces;

public enum DeviceType {
    Desktop("Desktop"),
    RemoteDevice("Remote Device"),
    Smartphone("Smartphone"),
    Tablet("Tablet");

    private final String value;

    DeviceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value no device type has (null included)
     */
    public static DeviceType getDeviceTypeByValue(String value) {
        for (DeviceType deviceType : values()) {
            if (deviceType.value.equals(value)) {
                return deviceType;
            }
        }
        throw new IllegalArgumentException("unknown device type value [" + value + "]");
    }
}
