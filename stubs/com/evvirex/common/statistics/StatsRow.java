/* Stand-in for the platform's StatsRow: one row of a statistics report, a row type and an optional id (written from its callers). */
package com.evvirex.common.statistics;

import com.evvirex.system.kpi.KpiType;

import java.text.MessageFormat;

public class StatsRow<D extends StatsRow.StatsRowDescriptor> {

    /**
     * A row type. Its description may hold "{0}", filled with the row id.
     */
    public interface StatsRowDescriptor {
        String getDescription();

        StatsAccumulator.StatsMethod getStatsMethod();

        KpiType getValueKpiType();
    }

    private final D descriptor;
    private final String id;

    public StatsRow(D descriptor, String id) {
        this.descriptor = descriptor;
        this.id = id;
    }

    public D getDescriptor() {
        return descriptor;
    }

    /**
     * Null for a row added without an id.
     */
    public String getId() {
        return id;
    }

    public String getDescription() {
        return id == null ? descriptor.getDescription() : MessageFormat.format(descriptor.getDescription(), id);
    }
}
