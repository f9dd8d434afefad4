package com.evvirex.mdg.logs;

import java.util.Map;

/**
 * Handler for mobile logs collection process <br/>
 * notify the handler if need to request for logs from mobile agent, or that log file has been received etc
 */
public interface LogCollectionHandler
{
   /**
    * receive logs zip file from mobile agent
    * @param requestParams
    * @param zipStream
    */
   public void receiveLogFile(Map<String, String> requestParams, byte[] zipStream);

   /**
    * notify the handler that there is an outstanding log request <br/>
    * @param requestParams
    * @param expectedNumOfLogFiles
    */
   void logRequestSentToDC(Map<String, String> requestParams, int expectedNumOfLogFiles);
}
