package com.evvirex.mdg.logs;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents request from server to collect mobile agent logs.
 */
public class DeviceLogRequest
{
   // the device's account and device id, DeviceContext.contextKey: the pool's key
   private String deviceId;
   private long creationTime;
   private Map <String,String> requestParams = new HashMap <>();

   public DeviceLogRequest(String deviceId, Map <String, String> requestParams)
   {
      this.deviceId = deviceId;
      // The pool's time-to-live check uses this time, so the clock starts when the request is
      // built, not when it is added.
      this.creationTime = System.currentTimeMillis();
      this.requestParams.putAll(requestParams);
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public long getCreationTime()
   {
      return creationTime;
   }

   public Map <String, String> getRequestParams()
   {
      return requestParams;
   }
}
