/*
 * Forwards the events of an application events message straight to the DA processor. They are
 * wrapped as DaRawEvents together with the collector's app key, package version and the message's
 * external IP; the method returns null.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.ApplicationEventsMessage;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaRawEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessApplicationEventMessage implements DataCollectorRequestHandler<ApplicationEventsMessage>{
    private static Logger LOG = LoggerFactory.getLogger(ProcessApplicationEventMessage.class);
    private final DA da;

    public ProcessApplicationEventMessage(DA da) {
        this.da = da;
    }

    @Override
    public State handle(DataCollectorContext context, ApplicationEventsMessage message) {
        LOG.trace("Enter handle():: {} ", context);
        // The app key and package version are read from the context, not the message; a context
        // whose key is null fails here with a NullPointerException.
        da.processEndpointEvents( context, new DaRawEvents(message.getEvents() ,
                context.getKey().getAppKey() ,
                context.getPackageVersion() ,
                message.getExternalIP()));
        LOG.trace("Exit handle()::");
        return null;
    }

}
