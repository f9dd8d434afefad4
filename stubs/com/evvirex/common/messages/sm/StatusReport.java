/* Stand-in for the platform's StatusReport: a component status exchanged with EPM services (written from its callers). */
package com.evvirex.common.messages.sm;

import java.io.Serializable;

public class StatusReport implements Serializable {
    private static final long serialVersionUID = 1L;

    public String status;
    private String additionalInfo;

    private StatusReport() {
    }

    public StatusReport(String status, String additionalInfo) {
        this.status = status;
        this.additionalInfo = additionalInfo;
    }
}
