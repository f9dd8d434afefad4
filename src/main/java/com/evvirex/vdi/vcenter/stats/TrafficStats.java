/*
 * Accumulates timing and byte counts across calls into one running summary, stamped with the time
 * the tracker was created. A caller builds a CallStats when a call returns and passes it to
 * addStats, which folds it into the CallStatSummary totals. reset swaps in a fresh summary but
 * leaves startTime at its construction value.
 */
package com.evvirex.vdi.vcenter.stats;

/**
 *
 * collected traffic stats
 */
public class TrafficStats {
    private long startTime;

    private CallStatSummary stats = new CallStatSummary();

    public TrafficStats() {
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Only the summary is replaced; startTime is not updated, so it can be earlier than the first
     * call counted after the reset.
     */
    public void reset() {
        this.stats = new CallStatSummary();
    }

    public CallStatSummary getCallStatSummery() {
        return  stats;
    }

    @Override
    public String toString() {
        return "TrafficStats{" +
                "startTime=" + startTime +
                ", stats=" + stats +
                '}';
    }

    public void addStats(CallStats callStats) {
        this.stats.add(callStats);
    }

    public static class CallStats {
        private long startTime;
        private long endTime;
        private long responseSize;
        private long requestSize;

        /**
         * The end time is taken as now, so any delay between the response arriving and this
         * constructor running is counted in the invoke time.
         */
        public CallStats(long startTime, long requestSize, long responseSize) {
            // getting response means call finished - so now is end time :)
            this(startTime,System.currentTimeMillis(),requestSize, responseSize);
        }

        CallStats(long startTime,long endTime, long requestSize, long responseSize) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.responseSize = responseSize;
            this.requestSize = requestSize;
        }

        /**
         * Example: a call started at 1000 ms and ended at 1250 ms gives 250.
         */
        public long getInvokeTime() {
            return endTime - startTime;
        }

        public long getResponseSize() {
            return responseSize;
        }

        public long getRequestSize() {
            return requestSize;
        }

        @Override
        public String toString() {
            return "CallStats{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", invokeTime=" + (endTime - startTime) +
                    ", responseSize=" + responseSize +
                    ", requestSize=" + requestSize +
                    '}';
        }
    }


    public static class CallStatSummary {
        private long totalInvokeTime;
        private  long totalResponseSize;
        private  long totalRequestSize;
        private  long totalCalls;


        public CallStatSummary() {
        }

        /**
         * Each add increases the call count by one and adds the call's duration and both byte
         * sizes to the running totals.
         */
        public void add(CallStats callStats) {
            this.totalCalls++;
            this.totalInvokeTime +=callStats.getInvokeTime();
            this.totalResponseSize +=callStats.getResponseSize();
            this.totalRequestSize +=callStats.getRequestSize();

        }

        public long getTotalCalls() {
            return totalCalls;
        }

        public long getTotalInvokeTime() {
            return totalInvokeTime;
        }

        public long getTotalRequestSize() {
            return totalRequestSize;
        }

        public long getTotalResponseSize() {
            return totalResponseSize;
        }

        @Override
        public String toString() {
            // Sizes print in whole kilobytes by integer division, so 1500 request bytes show as
            // 1K. Total traffic adds the bytes before dividing, so 1500 plus 1500 shows as 2K.
            return "StatSummary{" +
                    "totalCalls=" +  totalCalls + ", " +
                    "totalInvokeTime=" +  totalInvokeTime + ", " +
                    "totalRequestSize=" + (totalRequestSize / 1024)+ "K, " +
                    "totalResposneSize=" + (totalResponseSize/1024) + "K, " +
                    "totalNetworkTraffic=" + (totalResponseSize+totalRequestSize)/1024 + "K" +
                    "}";
        }
    }
}
