/* Stand-in for the platform's OriginalAgentEventLogMessage: one event-log entry as an agent sent it (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OriginalAgentEventLogMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;
    private int pathId;
    private int eventType;
    private List<String> parameters = new ArrayList<>();

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public List<String> getParameters() {
        return parameters;
    }
}
