/* Stand-in for the platform's environment properties: the machine id of this process (written from its callers). */
package com.evvirex.system.platforminvoker;

public final class PlatformEnvironmentProperties {
    private static final PlatformEnvironmentProperties INSTANCE = new PlatformEnvironmentProperties();

    private volatile int machineId;

    private PlatformEnvironmentProperties() {
    }

    public static PlatformEnvironmentProperties getInstance() {
        return INSTANCE;
    }

    public int getMachineId() {
        return machineId;
    }

    /**
     * Set by the platform from the configuration repository file before any component is created.
     */
    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }
}
