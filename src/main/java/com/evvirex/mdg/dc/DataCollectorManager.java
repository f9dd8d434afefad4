package com.evvirex.mdg.dc;

import java.util.List;

/**
 * Creates contexts and looks them up by key or by device.
 */
public interface DataCollectorManager {
    DataCollectorContext createDataCollectorContext(DataCollectorKey key);

    DataCollectorContext findDataCollectorContext(DataCollectorKey key);

    List<DataCollectorContext> getDataCollectorContextsByDeviceId(String deviceId);

    /** The collectors of one account on the device: the same device id of another account is another device. */
    List<DataCollectorContext> getDataCollectorContextsByDeviceId(int accountId, String deviceId);

}
