/* Stand-in for the platform's attribute ids of one application type for one agent version (written from its callers). */
package com.evvirex.common.monitors;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The monitored attribute ids of an application type, and its contextual attribute ids: those a monitor
 * may have (application contextuals), those an activity may have (transaction contextuals), and both
 * together (contextuals).
 */
public class ApplicationTypeAttributes {

    private final SortedSet<Integer> monitored;
    private final SortedSet<Integer> applicationContextuals;
    private final SortedSet<Integer> transactionContextuals;
    private final SortedSet<Integer> contextuals = new TreeSet<>();

    public ApplicationTypeAttributes(SortedSet<Integer> monitored, SortedSet<Integer> applicationContextuals,
                                     SortedSet<Integer> transactionContextuals) {
        this.monitored = monitored;
        this.applicationContextuals = applicationContextuals;
        this.transactionContextuals = transactionContextuals;
        contextuals.addAll(applicationContextuals);
        contextuals.addAll(transactionContextuals);
    }

    public SortedSet<Integer> getMonitored() {
        return monitored;
    }

    public SortedSet<Integer> getContextuals() {
        return contextuals;
    }

    public SortedSet<Integer> getApplicationContextuals() {
        return applicationContextuals;
    }

    public SortedSet<Integer> getTransactionContextuals() {
        return transactionContextuals;
    }
}
