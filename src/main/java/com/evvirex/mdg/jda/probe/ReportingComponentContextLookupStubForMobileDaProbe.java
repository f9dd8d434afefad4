/*
 * Lookup that builds a new fixed context on every call. The context reports the given id, the
 * MOBILE endpoint type and the id as a string, and it is never the first report message, never in
 * privacy mode and always has account 0.
 */
package com.evvirex.mdg.jda.probe;

import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.core.ReportingComponentContextLookup;

public class ReportingComponentContextLookupStubForMobileDaProbe implements ReportingComponentContextLookup {
    @Override
    public ReportingComponentContext getContextByEPId(final int epId) {
        return new ReportingComponentContext() {
            @Override
            public int getEpID() {
                return epId;
            }

            @Override
            public EndpointTypeDescriptor getEndpointTypeDescriptor() {
                return EndpointTypeDescriptor.MOBILE;
            }

            @Override
            public String getStringizedID() {
                return String.valueOf(epId);
            }

            @Override
            public boolean isFirstReportMessage() {
                return false;
            }

            // The flag is ignored, so isFirstReportMessage keeps returning false after any call.
            @Override
            public void setFirstReportMessage(boolean b) {

            }

            @Override
            public boolean isPrivacyMode() {
                return false;
            }

            @Override
            public int getAccountId() {
                return 0;
            }
        };
    }
}
