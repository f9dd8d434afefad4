/*
 * Gathers agent-request statistics (message size, processing time, time in the request gateway,
 * gateway failures and outgoing messages), handing each value to the inherited addToStats under a
 * row descriptor. The constructor registers the instance with the StatsReporterRegistry for a
 * five-minute report. report() returns the inherited stats report, and onStatTypeChange adds
 * section headings as formatting moves from one row type to the next.
 */
package com.evvirex.epm.core;

import com.evvirex.common.statistics.AbstractProcessingStatsCollector;
import com.evvirex.common.statistics.IntervalStats;
import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.common.statistics.StatsRow;
import com.evvirex.common.statistics.StatsRowColumn;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.measurements.KpiMeasurement;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class AgentRequestsStatDefaultAccumulator extends AbstractProcessingStatsCollector<AgentRequestsStatDefaultAccumulator.StatsRowDescriptor>
        implements AgentRequestsStatsAccumulator, IStatsReporter {

    /**
     * AVG rows hold sizes and times and SUM rows hold counts. The three descriptions that contain
     * {0} are exactly the rows that are added with a request or message type string.
     */
    public enum StatsRowDescriptor implements StatsRow.StatsRowDescriptor {

        AGENT_REQUEST_MSG_SIZE("{0} average msg size[bytes]",StatsAccumulator.StatsMethod.AVG),
        AGENT_REQUEST_PROCESS_TIME("{0} average process time[ms]",StatsAccumulator.StatsMethod.AVG),
        AGENT_REQUEST_FACADE_PROCESS_TIME("Average time spent in request gateway[ms]",StatsAccumulator.StatsMethod.AVG),
        AGENT_REQUEST_FACADE_ERROR ("Failed requests",StatsAccumulator.StatsMethod.SUM),
        OUTGOING_RESPONSE("Total outgoing {0} messages",StatsAccumulator.StatsMethod.SUM);


        private String description;
        private StatsAccumulator.StatsMethod statsMethod;
        /**
         * Only the three-argument constructor sets this, and every constant uses the two-argument
         * one, so getValueKpiType returns null for all five rows.
         */
        private KpiType valueKpiType;

        private StatsRowDescriptor(String description, StatsAccumulator.StatsMethod statsMethod) {
            this.description = description;
            this.statsMethod = statsMethod;
        }

        private StatsRowDescriptor(String description, StatsAccumulator.StatsMethod statsMethod, KpiType valueKpiType) {
            this(description,statsMethod);
            this.valueKpiType = valueKpiType;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public StatsAccumulator.StatsMethod getStatsMethod() {
            return statsMethod;
        }

        @Override
        public KpiType getValueKpiType() {
            return valueKpiType;
        }
    }

    public AgentRequestsStatDefaultAccumulator(StatsReporterRegistry statsReporterRegistry,StatsAccumulator statsAccumulator, String reportHeadline, Logger logger) {
        super(statsAccumulator, reportHeadline, StatsRowColumn.STANDARD);
        // The reporter runs every 5 minutes and uses the logger passed in, not a logger of its
        // own.
        statsReporterRegistry.registerReporter(this, 5L, TimeUnit.MINUTES, logger);
    }


    @Override
    public StatsReport report() {
        return getStatsReport();
    }
    /**
     * Records elapsed milliseconds under the request type: a startTime of 1000 read at 1250 adds
     * 250. startTime must therefore come from System.currentTimeMillis.
     */
    @Override
    public void reportAgentRequestProcessTime(String requestType, long startTime) {
        addToStats(StatsRowDescriptor.AGENT_REQUEST_PROCESS_TIME, requestType,System.currentTimeMillis()-startTime);
    }

    @Override
    public void reportAgentRequestMsgSize(String requestType, long msgSize) {
        addToStats(StatsRowDescriptor.AGENT_REQUEST_MSG_SIZE,requestType,msgSize);
    }

    /**
     * Same subtraction as the per-type process time, but with no type key, so all requests share
     * one row.
     */
    @Override
    public void reportAgentRequestFacadeProcessTime(long startTime) {
        addToStats(StatsRowDescriptor.AGENT_REQUEST_FACADE_PROCESS_TIME,System.currentTimeMillis()-startTime);

    }

    /**
     * Each call adds 1 to a SUM row, so the row gives the number of failures per interval.
     */
    @Override
    public void reportAgentRequestFacadeError() {
        addToStats(StatsRowDescriptor.AGENT_REQUEST_FACADE_ERROR,1L);

    }

    /**
     * Counts one message per call under its message type.
     */
    @Override
    public void reportOutgoingResponse(String messageType) {
        addToStats(StatsRowDescriptor.OUTGOING_RESPONSE,messageType,1L);

    }

    protected List<KpiMeasurement> getKpisForStat(long kpiTime, StatsRow<StatsRowDescriptor> statsRow, IntervalStats statInterval) {
        return null;
    }



    /**
     * Adds a heading before the first MSG_SIZE row and before the first OUTGOING_RESPONSE row, and
     * a blank line before ERROR or PROCESS_TIME rows. FACADE_PROCESS_TIME gets no separator.
     */
    @Override
    protected  void onStatTypeChange(StringBuilder statsLines, StatsRowDescriptor currentStatsType) {
        if (currentStatsType.equals(StatsRowDescriptor.AGENT_REQUEST_MSG_SIZE)){
            statsLines.append("\n\n------- Incoming Requests Break Down ---------");
        } else if (currentStatsType.equals(StatsRowDescriptor.OUTGOING_RESPONSE)){
            statsLines.append("\n\n------- Outgoing messages Break Down ---------");
        } else if (currentStatsType.equals(StatsRowDescriptor.AGENT_REQUEST_FACADE_ERROR) ||currentStatsType.equals(StatsRowDescriptor.AGENT_REQUEST_PROCESS_TIME) ){
            statsLines.append("\n");
        }

    }
}
