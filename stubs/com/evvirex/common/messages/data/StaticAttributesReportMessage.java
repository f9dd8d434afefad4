/* Stand-in for the platform's StaticAttributesReportMessage: endpoints' static attributes sent to the static-data queue (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.List;

public class StaticAttributesReportMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DataSource {
        ReportingDevice
    }

    private List<EndpointStaticAttributes> endpointsData;
    private DataSource dataSource;

    private StaticAttributesReportMessage() {
    }

    public StaticAttributesReportMessage(List<EndpointStaticAttributes> endpointsData, DataSource dataSource) {
        this.endpointsData = endpointsData;
        this.dataSource = dataSource;
    }

    public List<EndpointStaticAttributes> getEndpointsData() {
        return endpointsData;
    }
}
