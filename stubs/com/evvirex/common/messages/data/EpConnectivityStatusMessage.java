/* Stand-in for the platform's EpConnectivityStatusMessage: connectivity status per endpoint id, sent to EPM services (written from its callers). */
package com.evvirex.common.messages.data;

import com.evvirex.wellknownplaces.EP_STATUS;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EpConnectivityStatusMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<Integer, EP_STATUS> statuses;

    private EpConnectivityStatusMessage() {
    }

    public EpConnectivityStatusMessage(Map<Integer, EP_STATUS> statuses) {
        this.statuses = new HashMap<>(statuses);
    }
}
