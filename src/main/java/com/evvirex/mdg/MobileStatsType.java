/*
 * Catalogues the mobile gateway statistics, giving each constant a display description with its
 * unit, the StatsAccumulator method that combines its samples (AVG or SUM), and optionally a value
 * KPI and a count KPI. The four request-handler constants pair a processing-time KPI with a
 * request-count KPI. The other constants that carry KPIs leave the count KPI null, and
 * ASYNC_DC_REQ_QUEUE has neither. All data is fixed at construction and read through getters, with
 * getId exposing the constant name.
 */
package com.evvirex.mdg;

import static com.evvirex.system.kpi.KpiType.*;

import com.evvirex.common.statistics.StatsAccumulator;
import com.evvirex.system.kpi.KpiType;

/**
 * Supported mobile statistics types.
 * Includes expected values and the method to calculate (AVG, SUM, ...)
 */
public enum MobileStatsType {
    /**
     * Each request type's average processing time is paired with its own request-count KPI, unlike
     * the later constants, whose count KPI is null.
     */
    MOBILE_REQ_HANDLER_APP_EVENTS_PROCESSING_TIME("Average process time of AppEvents request [ms]", StatsAccumulator.StatsMethod.AVG, MOBILE_APPEVENTS_REQUEST_PROCESS_TIME, MOBILE_APPEVENTS_REQUEST_COUNT),
    MOBILE_REQ_HANDLER_HANDSHAKE_PROCESSING_TIME("Average process time of Handshake request [ms]", StatsAccumulator.StatsMethod.AVG, MOBILE_HANDSHAKE_REQUEST_PROCESS_TIME, MOBILE_HANDSHAKE_REQUEST_COUNT),
    MOBILE_REQ_HANDLER_KEEP_ALIVE_PROCESSING_TIME("Average process time of KeepAlive request [ms]", StatsAccumulator.StatsMethod.AVG, MOBILE_KEEPALIVE_REQUEST_PROCESS_TIME, MOBILE_KEEPALIVE_REQUEST_COUNT),
    MOBILE_REQ_HANDLER_CRASH_DUMP_PROCESSING_TIME("Average process time of CrashDump request [ms]", StatsAccumulator.StatsMethod.AVG, MOBILE_CRASH_REQUEST_PROCESS_TIME, MOBILE_CRASH_REQUEST_REQUEST_COUNT),
    DC_GW_AVG_PROCESSING_TIME("Average handling time of mobile request in gateway [ms]", StatsAccumulator.StatsMethod.AVG, MOBILE_REQUEST_GW_HANDLING_TIME, null),
    /**
     * Uses the two-argument constructor, so both KPI getters return null for this constant;
     * callers reading KPIs must handle that.
     */
    ASYNC_DC_REQ_QUEUE("Average waiting time in gateway queue[ms]", StatsAccumulator.StatsMethod.AVG),
    DATA_COLLECTOR_REPORTING_TIME("Data Collector average reporting time[sec]", StatsAccumulator.StatsMethod.AVG, MOBILE_DATA_COLLECTOR_REPORTING_TIME, null),
    DATA_COLLECTOR_SENT_REQ("Average number of requests per data collector", StatsAccumulator.StatsMethod.AVG, MOBILE_DATA_COLLECTOR_REQUEST_COUNT, null),
    /**
     * SUM constants report totals rather than averages, and none of them has a count KPI.
     */
    DATA_COLLECTOR_CONNECT("Number of new mobile connections", StatsAccumulator.StatsMethod.SUM, MOBILE_DATA_COLLECTOR_NEW_CONNECTIONS_COUNT, null),
    DATA_COLLECTOR_DISCONNECTION("Number of removed mobile connections", StatsAccumulator.StatsMethod.SUM, MOBILE_DATA_COLLECTOR_DISCONNECTIONS_COUNT, null),
    DATA_COLLECTOR_DATA_CAPPING_REJECT("Rejected mobile connections by data capping", StatsAccumulator.StatsMethod.SUM, MOBILE_DATA_CAPPING_REJECT_COUNT, null),
    DC_GW_FAILED_REQUESTS_NUMBER("Number of failures in handling mobile requests", StatsAccumulator.StatsMethod.SUM, MOBILE_FAILED_TO_HANDLE_REQUEST_COUNT, null),
    REQUEST_WITH_INVALID_APP_KEY("Number of mobile requests with invalid AppKey", StatsAccumulator.StatsMethod.SUM, MOBILE_REQUEST_WITH_INVALID_APP_KEY_COUNT, null),
    REQUEST_WITH_INVALID_ACCOUNT_KEY("Number of mobile requests with invalid account key ", StatsAccumulator.StatsMethod.SUM, MOBILE_REQUEST_WITH_INVALID_ACCOUNT_KEY_COUNT, null);

    private final String valueDescription;
    private final StatsAccumulator.StatsMethod statsMethod;
    /**
     * Not final, but only assigned in the constructor, so each constant's KPIs stay as declared.
     */
    private KpiType valueKpiType;
    private KpiType countKpiType;

    /**
     * Delegates with null KPIs, so getValueKpiType and getCountKpiType return null.
     */
    MobileStatsType(final String valueDescription, final StatsAccumulator.StatsMethod statsMethod) {
        this(valueDescription, statsMethod, null, null);
    }

    MobileStatsType(final String valueDescription, final StatsAccumulator.StatsMethod statsMethod, KpiType valueKpiType, KpiType countKpiType) {
        this.valueDescription = valueDescription;
        this.statsMethod = statsMethod;
        this.valueKpiType = valueKpiType;
        this.countKpiType = countKpiType;
    }

    public KpiType getValueKpiType() {
        return valueKpiType;
    }

    public KpiType getCountKpiType() {
        return countKpiType;
    }

    public String getValueDescription() {
        return valueDescription;
    }

    public StatsAccumulator.StatsMethod getStatsMethod() {
        return statsMethod;
    }

    /**
     * Returns the enum constant name, so the id is unique across the enum and changes if a
     * constant is renamed.
     */
    public String getId() {
        return name();
    }
}
