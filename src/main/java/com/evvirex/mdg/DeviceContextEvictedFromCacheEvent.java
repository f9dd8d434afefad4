package com.evvirex.mdg;

/**
 * Posted when a device context is removed from the cache and is no longer monitored.
 */
public class DeviceContextEvictedFromCacheEvent {
    private String deviceId;

    public DeviceContextEvictedFromCacheEvent(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "DeviceContextEvictedFromCacheEvent{" +
                "deviceId='" + deviceId + '\'' +
                '}';
    }
}
