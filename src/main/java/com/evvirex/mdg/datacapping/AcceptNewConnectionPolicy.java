/*
 * Accepts every new connection, by app key or by data collector key; used as the non-B2C collector
 * policy and as the CAPPING_OFF per-app policy.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.mdg.dc.DataCollectorKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptNewConnectionPolicy implements MobileAppCappingPolicy, DataCollectorCappingPolicy {

    private static Logger LOG = LoggerFactory.getLogger(AcceptNewConnectionPolicy.class);

    @Override
    public boolean canAcceptNewConnection(String appKey) {        
        return true;
    }
    
    @Override
    public boolean canAcceptNewConnection(DataCollectorKey dataCollectorKey) {        
        return true;
    }
    
}
