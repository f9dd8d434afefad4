package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorKey;

/**
 * Application events request. The events are kept as the raw JSON text the collector sent and are
 * parsed later by the DA.
 */
public class ApplicationEventsMessage extends DataCollectorRequest {
    private String events;

    public ApplicationEventsMessage(DataCollectorKey dataCollectorKey) {
        super(MessageType.AppEvents, dataCollectorKey);
    }

    public String getEvents() {
        return events;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    @Override
    public String toString() {
        return "ApplicationEventsMessage{" +
                "events='" + events + '\'' +
                "} "
                + super.toString();
    }
}
