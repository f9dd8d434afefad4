/*
 * Pairs a context name with the vCenter connection settings to use, as a plain value; neither
 * field is validated, so nulls pass through.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.model.sysconfig.configuration.VCenterConfig;

/**
 * Represents to a VCenterContext request to create a new connection to VCenter
 *
 */
public class CreateConnectionRequest {
    private String contextName;
    private VCenterConfig.VCenterConnection connectionConfiguration;

    public CreateConnectionRequest(String contextName, VCenterConfig.VCenterConnection connectionConfiguration) {
        this.contextName = contextName;
        this.connectionConfiguration = connectionConfiguration;
    }

    public String getContextName() {
        return contextName;
    }


    public VCenterConfig.VCenterConnection getConnectionConfiguration() {
        return connectionConfiguration;
    }

    /**
     * The connection configuration is printed through its own `toString`, so whatever that returns
     * appears wherever this request is logged.
     */
    @Override
    public String toString() {
        return "CreateConnectionRequest{" +
                "contextName='" + contextName + '\'' +
                ", connectionConfiguration=" + connectionConfiguration +
                '}';
    }
}
