/* Stand-in for the platform's StatsRowColumn: the columns a statistics report prints for each row (written from its callers). */
package com.evvirex.common.statistics;

public enum StatsRowColumn {

    /**
     * The value, the number of values, their minimum and maximum in the first (shortest) interval.
     */
    STANDARD;

    String header() {
        return String.format("%15s%15s%15s%15s", "Value", "Count", "Min", "Max");
    }

    String format(IntervalStats interval) {
        return String.format("%15s%15s%15s%15s", String.format("%12.2f", interval.getValue()),
                interval.getUpdatesCount(), interval.getMin(), interval.getMax());
    }
}
