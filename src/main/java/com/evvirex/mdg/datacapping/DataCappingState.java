package com.evvirex.mdg.datacapping;

/**
 * The state is chosen by MobileSaasCappingPolicy from the total connected count compared with the
 * configured bounds.
 */
public enum DataCappingState {
    CAPPING_OFF,                // Datacapping is switched off and we accept all new connections
    CAPPING_ON,                 // With Datacapping is on - Applications in the range may not receive new connections
    MAX_CAPACITY               // Above the upper limit we will stop accepting new connections
}
