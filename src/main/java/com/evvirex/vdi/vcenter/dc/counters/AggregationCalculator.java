package com.evvirex.vdi.vcenter.dc.counters;

/**
 * Reduces the samples of one counter series to a single value. The constants carry the names of
 * vCenter's rollup types (PerfSummaryType), so a counter's rollup selects its calculator by name,
 * and configuration may name one to override it. Every calculator returns NaN for no samples.
 */
public enum AggregationCalculator {
    average {
        @Override
        protected double aggregate(double[] values) {
            return summation.aggregate(values) / values.length;
        }
    },
    maximum {
        @Override
        protected double aggregate(double[] values) {
            double max = values[0];
            for (double value : values) {
                max = Math.max(max, value);
            }
            return max;
        }
    },
    minimum {
        @Override
        protected double aggregate(double[] values) {
            double min = values[0];
            for (double value : values) {
                min = Math.min(min, value);
            }
            return min;
        }
    },
    latest {
        @Override
        protected double aggregate(double[] values) {
            // Samples come oldest first.
            return values[values.length - 1];
        }
    },
    summation {
        @Override
        protected double aggregate(double[] values) {
            double sum = 0;
            for (double value : values) {
                sum += value;
            }
            return sum;
        }
    },
    /**
     * The counter is not rolled up over time: its value is the last sample, as for latest.
     */
    none {
        @Override
        protected double aggregate(double[] values) {
            return latest.aggregate(values);
        }
    };

    public double calculate(double[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        return aggregate(values);
    }

    protected abstract double aggregate(double[] values);
}
