/*
 * Defers an application events message by queueing it on the collector's context instead of
 * processing it, and returns null without logging.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.ApplicationEventsMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueApplicationEventMessage implements DataCollectorRequestHandler<ApplicationEventsMessage> {
    private static Logger LOG = LoggerFactory.getLogger(QueueApplicationEventMessage.class);

    @Override
    public State handle(DataCollectorContext context, ApplicationEventsMessage message) {
        // The handler keeps no fields of its own, so a single instance can serve every context.
        context.queueApplicationEventMessage(message);
        return null;
    }

}
