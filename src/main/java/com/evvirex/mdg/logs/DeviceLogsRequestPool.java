package com.evvirex.mdg.logs;

import com.evvirex.mdg.dc.DataCollectorKey;

/**
 * keeps a pool of logRequests related to mobile devices
 */
public interface DeviceLogsRequestPool
{
   /**
    * Add requests to the pool <br>
    * @param deviceLogRequest
    * @param timeToLiveInSeconds - the time to live for the request in the pool
    * @param numOfDataCollectors - the number of data collectors related to the specific device
    */
   public void addRequest(DeviceLogRequest deviceLogRequest, int timeToLiveInSeconds, int numOfDataCollectors);

   /**
    * Polls the request pool and check if exists a request relevant for the device represented by the dataCollectorKey <br>
    *
    * @param dataCollectorKey - the data collector id
    * @return the request that matches the device
    */
   public DataCollectorLogRequest pollRequest(DataCollectorKey dataCollectorKey);
}
