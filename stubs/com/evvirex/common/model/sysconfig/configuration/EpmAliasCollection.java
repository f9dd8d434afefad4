/*
 * Stand-in for the platform's EPM alias collection in the configuration repository (written from its
 * callers). Loaded from "/evvirex/epm/epmAlias": one EpmAliasInfo (machineId, epmAlias) per child path of
 * "evvirex.epm.epmAlias.epmAliasCollection".
 */
package com.evvirex.common.model.sysconfig.configuration;

import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import java.util.ArrayList;
import java.util.List;

@GRObjectMapped
public class EpmAliasCollection {
    @GRField
    private List<EpmAliasInfo> epmAliasCollection = new ArrayList<>();

    public List<EpmAliasInfo> getEpmAliasCollection() {
        return epmAliasCollection;
    }
}
