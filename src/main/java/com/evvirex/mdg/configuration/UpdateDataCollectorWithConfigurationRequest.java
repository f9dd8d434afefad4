/*
 * Carries one data collector context over the EventBus. The manager's subscriber rebuilds that
 * collector's configuration from the device configuration held on the context, under the read
 * lock.
 */
package com.evvirex.mdg.configuration;

import com.evvirex.mdg.dc.DataCollectorContext;

public class UpdateDataCollectorWithConfigurationRequest {

    private DataCollectorContext dataCollectorContext;

    public UpdateDataCollectorWithConfigurationRequest(DataCollectorContext dataCollectorContext) {
        this.dataCollectorContext = dataCollectorContext;
    }

    public DataCollectorContext getDataCollectorContext() {
        return dataCollectorContext;
    }

    @Override
    public String toString() {
        return "UpdateDataCollectorWithConfigurationRequest{" +
                "dataCollectorContext=" + dataCollectorContext +
                '}';
    }
}
