package com.evvirex.mdg.logs;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In this implementation a log request for mobile device can be delivered to multiple data collectors.<br>
 * Therefore, this object is related to the specific DC (refer to {@link DeviceLogsRequestPool#pollRequest(com.evvirex.mdg.dc.DataCollectorKey)}).<br>
 * <b>Note</b>: on the other hand if we decide to filter out which data collector will send the response to the request then
 *              a single {@link DeviceLogRequest} can be used to represent both the request and the response.<br>
 *              In this case there is a single request/response while in the current case there is multiple requests sent to the DCs,
 *              each contains different information, that together represents a single logical request/response.
 */
public class DataCollectorLogRequest
{
   private static Logger LOG = LoggerFactory.getLogger(DataCollectorLogRequest.class);

   private Map<String, String> requestParams = new HashMap<>();

   /**
    * Copies the given map, so parameters added per collector never reach the source request's map;
    * a null map throws NullPointerException.
    */
   public DataCollectorLogRequest(Map<String, String> requestParams)
   {
      this.requestParams.putAll(requestParams);
   }

   /**
    * Returns the live map; changes made through it alter this request.
    */
   public Map<String, String> getRequestParams()
   {
      return requestParams;
   }

   /**
    * Replaces any value already stored under the same name.
    */
   public void addRequestParam(String paramName, String paramValue)
   {
      this.requestParams.put(paramName, paramValue);
   }

   @Override
   public String toString()
   {
      return "DataCollectorLogRequest{" +
            "requestParams=" + requestParams +
            '}';
   }
}
