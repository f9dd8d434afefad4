/* Stand-in for the platform's StatsReport: a headline, a text report and the KPI measurements taken with it (written from its callers). */
package com.evvirex.system.common.stat;

import com.evvirex.system.kpi.measurements.KpiMeasurement;

import java.util.Collections;
import java.util.List;

public class StatsReport {

    private final String reportHeadline;
    private final String report;
    private final List<KpiMeasurement> kpiMeasurements;

    public StatsReport(String reportHeadline, String report) {
        this(reportHeadline, report, Collections.<KpiMeasurement>emptyList());
    }

    public StatsReport(String reportHeadline, String report, List<KpiMeasurement> kpiMeasurements) {
        this.reportHeadline = reportHeadline;
        this.report = report;
        this.kpiMeasurements = kpiMeasurements == null ? Collections.<KpiMeasurement>emptyList() : kpiMeasurements;
    }

    public String getReportHeadline() {
        return reportHeadline;
    }

    public String getReport() {
        return report;
    }

    public List<KpiMeasurement> getKpiMeasurements() {
        return kpiMeasurements;
    }
}
