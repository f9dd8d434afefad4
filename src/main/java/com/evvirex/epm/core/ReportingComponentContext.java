/*
 * Per-endpoint view used while reporting: account and endpoint ids, endpoint type, privacy mode
 * and a settable first-report flag.
 */
package com.evvirex.epm.core;

import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;

public interface ReportingComponentContext {


    int getAccountId();

    int getEpID();


    String getStringizedID();

    boolean isFirstReportMessage();

    void setFirstReportMessage(boolean firstReportMessage);

    EndpointTypeDescriptor getEndpointTypeDescriptor();
    boolean isPrivacyMode();
}
