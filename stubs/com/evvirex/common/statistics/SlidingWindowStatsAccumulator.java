/* Stand-in for the platform's statistics accumulator implementation: keeps per-minute buckets of each statistic and computes them over sliding windows (written from the StatsAccumulator callers). */
package com.evvirex.common.statistics;

import com.evvirex.system.time.TimeManager;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Each interval is a window of the last N minutes: the current, partly elapsed minute and the
 * N-1 whole minutes before it. For example windows {5, 60} give for every statistic a 5-minute
 * and a 60-minute interval, the 5-minute one first.
 */
public class SlidingWindowStatsAccumulator implements StatsAccumulator {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private final int[] intervalsInMinutes;
    private final ConcurrentMap<String, Series> series = new ConcurrentHashMap<String, Series>();

    public SlidingWindowStatsAccumulator(int[] intervalsInMinutes) {
        if (intervalsInMinutes == null || intervalsInMinutes.length == 0) {
            throw new IllegalArgumentException("at least one interval is needed");
        }
        this.intervalsInMinutes = intervalsInMinutes.clone();
        Arrays.sort(this.intervalsInMinutes);
        if (this.intervalsInMinutes[0] < 1) {
            throw new IllegalArgumentException("intervals are whole minutes, at least 1");
        }
    }

    @Override
    public void addToStats(String statsId, long value) {
        Series s = series.get(statsId);
        if (s == null) {
            Series created = new Series();
            s = series.putIfAbsent(statsId, created);
            if (s == null) {
                s = created;
            }
        }
        s.add(currentMinute(), value);
    }

    @Override
    public StatsAccumulatorResult computeStats(String statsId, StatsMethod statsMethod) {
        Series s = series.get(statsId);
        if (s == null) {
            s = new Series();
        }
        return s.compute(currentMinute(), statsMethod);
    }

    @Override
    public Map<String, StatsAccumulatorResult> computeStats(StatsMethod statsMethod) {
        long now = currentMinute();
        Map<String, StatsAccumulatorResult> results = new TreeMap<String, StatsAccumulatorResult>();
        for (Map.Entry<String, Series> entry : series.entrySet()) {
            StatsAccumulatorResult result = entry.getValue().compute(now, statsMethod);
            if (result.getIntervals().first().getUpdatesCount() > 0) {
                results.put(entry.getKey(), result);
            }
        }
        return results;
    }

    private static long currentMinute() {
        return TimeManager.currentTimeMillis() / MINUTE;
    }

    private static final class Bucket {
        long count;
        long sum;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
    }

    private final class Series {
        private final TreeMap<Long, Bucket> buckets = new TreeMap<Long, Bucket>();
        private long hits;

        synchronized void add(long minute, long value) {
            Bucket bucket = buckets.get(minute);
            if (bucket == null) {
                bucket = new Bucket();
                buckets.put(minute, bucket);
                dropOlderThanWindows(minute);
            }
            bucket.count++;
            bucket.sum += value;
            bucket.min = Math.min(bucket.min, value);
            bucket.max = Math.max(bucket.max, value);
            hits++;
        }

        synchronized StatsAccumulatorResult compute(long minute, StatsMethod statsMethod) {
            dropOlderThanWindows(minute);
            SortedSet<IntervalStats> intervals = new TreeSet<IntervalStats>();
            for (int window : intervalsInMinutes) {
                long count = 0;
                long sum = 0;
                long min = Long.MAX_VALUE;
                long max = Long.MIN_VALUE;
                for (Bucket bucket : buckets.tailMap(minute - window, false).values()) {
                    count += bucket.count;
                    sum += bucket.sum;
                    min = Math.min(min, bucket.min);
                    max = Math.max(max, bucket.max);
                }
                intervals.add(count == 0 ? new IntervalStats(window, statsMethod, 0, 0, 0, 0)
                        : new IntervalStats(window, statsMethod, count, sum, min, max));
            }
            return new StatsAccumulatorResult(intervals, hits);
        }

        private void dropOlderThanWindows(long minute) {
            buckets.headMap(minute - intervalsInMinutes[intervalsInMinutes.length - 1], true).clear();
        }
    }
}
