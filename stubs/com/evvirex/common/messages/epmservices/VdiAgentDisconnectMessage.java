/* Stand-in for the platform's VdiAgentDisconnectMessage: EPM services' notice that the agents of VDI endpoints disconnected (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VdiAgentDisconnectMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Integer> epIds = new ArrayList<>();
    private long reportingAgentDisconnectTimestamp;

    private VdiAgentDisconnectMessage() {
    }

    public Collection<Integer> getEpIds() {
        return epIds;
    }

    public long getReportingAgentDisconnectTimestamp() {
        return reportingAgentDisconnectTimestamp;
    }
}
