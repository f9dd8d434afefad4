/* Stand-in for the platform's OriginalAgentEventLogMessagesBulk: agents' event-log entries sent together in one message (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.List;

public class OriginalAgentEventLogMessagesBulk implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<OriginalAgentEventLogMessage> messages;

    private OriginalAgentEventLogMessagesBulk() {
    }

    public OriginalAgentEventLogMessagesBulk(List<OriginalAgentEventLogMessage> messages) {
        this.messages = messages;
    }
}
