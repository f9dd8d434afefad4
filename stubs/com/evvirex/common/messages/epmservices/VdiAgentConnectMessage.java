/* Stand-in for the platform's VdiAgentConnectMessage: EPM services' notice that the agent of a VDI endpoint connected (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class VdiAgentConnectMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int epId;
    private String vdiIdentificationAttribute;
    private long reportingAgentConnectTimestamp;

    private VdiAgentConnectMessage() {
    }

    public int getEpId() {
        return epId;
    }

    public String getVdiIdentificationAttribute() {
        return vdiIdentificationAttribute;
    }

    public long getReportingAgentConnectTimestamp() {
        return reportingAgentConnectTimestamp;
    }
}
