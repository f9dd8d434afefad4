/* Stand-in for the platform's EPM alias entry in the configuration repository: an EPM's machine id and its alias (written from its callers). */
package com.evvirex.common.model.sysconfig.configuration;

import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

@GRObjectMapped
public class EpmAliasInfo {
    @GRField
    private Integer machineId;

    @GRField
    private String epmAlias;

    public Integer getMachineId() {
        return machineId;
    }

    public String getEpmAlias() {
        return epmAlias;
    }
}
