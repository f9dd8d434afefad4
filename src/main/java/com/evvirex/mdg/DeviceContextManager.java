/*
 * Lookup of device contexts: all of them, by account and device id, or by EPId.
 */
package com.evvirex.mdg;

import java.util.List;

public interface DeviceContextManager {

    List<DeviceContext> getAllDeviceContext();

    DeviceContext getDeviceContextByDeviceId(int accountId, String deviceId);

    DeviceContext getDeviceContextByEPId(int epId);

}
