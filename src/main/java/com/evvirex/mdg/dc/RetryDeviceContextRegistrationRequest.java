/*
 * Wraps one data collector context in an object whose only behaviour is returning that context and
 * printing it.
 */
package com.evvirex.mdg.dc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryDeviceContextRegistrationRequest
{
    private static Logger LOG = LoggerFactory.getLogger(RetryDeviceContextRegistrationRequest.class);

    private DataCollectorContext dataCollectorContext;

    public RetryDeviceContextRegistrationRequest(DataCollectorContext dataCollectorContext)
    {
        this.dataCollectorContext = dataCollectorContext;
    }

    public DataCollectorContext getDataCollectorContext()
    {
        return dataCollectorContext;
    }

    @Override
    public String toString() {
        // The text includes the wrapped context's own toString output.
        return "RetryDeviceContextRegistrationRequest{" +
                "dataCollectorContext=" + dataCollectorContext +
                '}';
    }
}
