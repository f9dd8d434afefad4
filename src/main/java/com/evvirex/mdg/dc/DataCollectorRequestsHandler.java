package com.evvirex.mdg.dc;

import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;

/**
 * interface for handling request from mobile data collector
 */
public interface DataCollectorRequestsHandler {


    /**
     * handle request from supported mobile data collector
     */
    DataCollectorResponse handleRequest(DataCollectorRequest dataCollectorRequest);


}
