/* Stand-in for the platform's endpoint type; agents send its id as handshake attribute -1 (written from its callers). */
package com.evvirex.common.model.endpoint;

import com.evvirex.wellknownplaces.DeviceType;

public enum EndPointType {
    WORKSTATION(1),
    SESSION(2);

    private final int id;

    EndPointType(int id) {
        this.id = id;
    }

    /**
     * @throws IllegalArgumentException for an unknown id
     */
    public static EndPointType getEPTypeById(int id) {
        for (EndPointType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown endpoint type id " + id);
    }

    /**
     * The device sessions of this endpoint are used from: a virtual (VDI) workstation and a session are
     * used from a remote device, a plain workstation from its own desktop.
     */
    public DeviceType getDeviceType(boolean vdi) {
        if (this == SESSION || vdi) {
            return DeviceType.RemoteDevice;
        }
        return DeviceType.Desktop;
    }
}
