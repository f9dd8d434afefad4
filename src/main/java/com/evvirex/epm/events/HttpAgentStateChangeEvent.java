package com.evvirex.epm.events;

import com.evvirex.epm.core.ReportingComponentContext;

/*
 * Represents a state change of the http agent
 */
public class HttpAgentStateChangeEvent extends ContextedEventImpl {

    /**
     * The timestamp is taken now. The IDs are read from the context.
     */
    public HttpAgentStateChangeEvent(ReportingComponentContext context) {
        super(context);
    }

}
