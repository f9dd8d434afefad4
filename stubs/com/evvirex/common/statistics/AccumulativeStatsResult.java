/* Stand-in for the platform's AccumulativeStatsResult: a result that adds up the intervals of several statistics (written from its callers). */
package com.evvirex.common.statistics;

import java.util.SortedSet;
import java.util.TreeSet;

public class AccumulativeStatsResult extends StatsAccumulatorResult {

    public AccumulativeStatsResult() {
        super(new TreeSet<IntervalStats>(), 0);
    }

    /**
     * Intervals of the same length are merged: counts and totals add up, min and max widen.
     */
    public void update(SortedSet<IntervalStats> other) {
        TreeSet<IntervalStats> merged = new TreeSet<IntervalStats>(intervals);
        for (IntervalStats interval : other) {
            IntervalStats existing = merged.ceiling(interval);
            if (existing != null && existing.compareTo(interval) == 0) {
                merged.remove(existing);
                merged.add(existing.merge(interval));
            } else {
                merged.add(interval);
            }
        }
        intervals = merged;
    }

    public void setHitCount(long hitCount) {
        this.hitCount = hitCount;
    }
}
