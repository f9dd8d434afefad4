/* Stand-in for the platform's StatsAccumulator: collects values per statistic id and computes them per time interval (written from its callers). */
package com.evvirex.common.statistics;

import java.util.Map;

public interface StatsAccumulator {

    enum StatsMethod {
        AVG,
        SUM
    }

    void addToStats(String statsId, long value);

    /**
     * Never null: an id with no values gets empty intervals.
     */
    StatsAccumulatorResult computeStats(String statsId, StatsMethod statsMethod);

    /**
     * The ids with values in the first (shortest) interval, in id order.
     */
    Map<String, StatsAccumulatorResult> computeStats(StatsMethod statsMethod);
}
