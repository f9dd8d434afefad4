/* Stand-in for the platform's component context: the identity the platform gives a component it loads (written from its callers). */
package com.evvirex.system.platforminvoker;

public class ComponentContext {
    private final String ciid;
    private final Integer machineId;

    public ComponentContext(String ciid, Integer machineId) {
        this.ciid = ciid;
        this.machineId = machineId;
    }

    public String getCiid() {
        return ciid;
    }

    public Integer getMachineId() {
        return machineId;
    }

    @Override
    public String toString() {
        return "ComponentContext{ciid=" + ciid + ", machineId=" + machineId + '}';
    }
}
