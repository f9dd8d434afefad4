/* Stand-in for the platform's StatsAccumulatorResult: one statistic's intervals and its total number of values (written from its callers). */
package com.evvirex.common.statistics;

import java.util.SortedSet;

public class StatsAccumulatorResult {

    protected SortedSet<IntervalStats> intervals;
    protected long hitCount;

    public StatsAccumulatorResult(SortedSet<IntervalStats> intervals, long hitCount) {
        this.intervals = intervals;
        this.hitCount = hitCount;
    }

    public SortedSet<IntervalStats> getIntervals() {
        return intervals;
    }

    /**
     * How many values the statistic got since the accumulator started.
     */
    public long getHitCount() {
        return hitCount;
    }
}
