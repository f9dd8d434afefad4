/*
 * Decides whether a data collector may open a new connection.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.mdg.dc.DataCollectorKey;

public interface DataCollectorCappingPolicy {    

    boolean canAcceptNewConnection(DataCollectorKey dataCollectorKey);
}
