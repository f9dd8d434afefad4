/*
 * Base for events tied to a reporting component context, holding that context, a timestamp, a
 * global endpoint ID and a string form of that ID. The two- and one-argument constructors read
 * both IDs from the context, so the context must not be null there. The four-argument constructors
 * store the given IDs and never touch the context, so a null context is accepted and isValid then
 * returns false.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.ReportingComponentContext;

public class ContextedEventImpl implements ContextedEvent {

    private long timestamp;
    private ReportingComponentContext agentContext;
    private int globalEPID;
    private String stringizedID;

    protected ContextedEventImpl(ReportingComponentContext context) {
        this(context, System.currentTimeMillis());
    }

    protected ContextedEventImpl(ReportingComponentContext context, long timestamp) {
        agentContext = context;
        globalEPID = context.getEpID();
        stringizedID = context.getStringizedID();
        this.timestamp = timestamp;
    }

    protected ContextedEventImpl(ReportingComponentContext context, int globalEPID, String stringizedID) {
        this(context, System.currentTimeMillis(), globalEPID, stringizedID);
    }

    /**
     * The IDs are taken as given and not checked against the context's own values.
     */
    protected ContextedEventImpl(ReportingComponentContext context, long timestamp, int globalEPID, String stringizedID) {
        agentContext = context;
        this.timestamp = timestamp;
        this.globalEPID = globalEPID;
        this.stringizedID = stringizedID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public ReportingComponentContext getReportingComponentContext() {
        return agentContext;
    }

    public int getEPID() {
        return globalEPID;
    }

    @Override
    public boolean isValid() {
        // True only when a context is held; the stored IDs are not checked.
        return agentContext != null;
    }

    public String getStringizedID() {
        return stringizedID;
    }
}
