/*
 * Event that carries the reporting component context it came from.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.ReportingComponentContext;

public interface ContextedEvent extends Event {

    /**
     * Callers must handle ContextNotFoundException even though ContextedEventImpl never throws it.
     */
    public ReportingComponentContext getReportingComponentContext() throws ContextNotFoundException;

    public boolean isValid();

}
