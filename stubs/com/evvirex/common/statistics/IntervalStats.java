/* Stand-in for the platform's IntervalStats: the values one statistic got during one time interval (written from its callers). */
package com.evvirex.common.statistics;

import java.util.SortedSet;

/**
 * Ordered by interval length, shortest first.
 */
public class IntervalStats implements Comparable<IntervalStats> {

    private final int intervalMinutes;
    private final StatsAccumulator.StatsMethod statsMethod;
    private final long updatesCount;
    private final long sum;
    private final long min;
    private final long max;

    IntervalStats(int intervalMinutes, StatsAccumulator.StatsMethod statsMethod, long updatesCount, long sum, long min, long max) {
        this.intervalMinutes = intervalMinutes;
        this.statsMethod = statsMethod;
        this.updatesCount = updatesCount;
        this.sum = sum;
        this.min = min;
        this.max = max;
    }

    /**
     * True when no interval has any value.
     */
    public static boolean isIntervalStatsEmpty(SortedSet<IntervalStats> intervals) {
        if (intervals != null) {
            for (IntervalStats interval : intervals) {
                if (interval.updatesCount > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The average of the values for AVG (0 when there are none), their total for SUM.
     */
    public float getValue() {
        if (statsMethod == StatsAccumulator.StatsMethod.AVG) {
            return updatesCount == 0 ? 0 : (float) sum / updatesCount;
        }
        return sum;
    }

    public long getUpdatesCount() {
        return updatesCount;
    }

    /**
     * 0 when the interval has no values, as for getMax.
     */
    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    int getIntervalMinutes() {
        return intervalMinutes;
    }

    IntervalStats merge(IntervalStats other) {
        if (other.updatesCount == 0) {
            return this;
        }
        if (updatesCount == 0) {
            return other;
        }
        return new IntervalStats(intervalMinutes, statsMethod, updatesCount + other.updatesCount, sum + other.sum,
                Math.min(min, other.min), Math.max(max, other.max));
    }

    @Override
    public int compareTo(IntervalStats other) {
        return Integer.compare(intervalMinutes, other.intervalMinutes);
    }

    @Override
    public String toString() {
        return intervalMinutes + "min[" + statsMethod + " " + getValue() + ", count " + updatesCount + ", min " + min + ", max " + max + "]";
    }
}
