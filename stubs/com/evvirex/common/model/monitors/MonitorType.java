/*
 * Stand-in for the platform's monitor type: the kind of a configured monitor and the application type
 * that collects it (written from its callers). VDI (no caller names it) is the vCenter-collected
 * monitor that isVdiMonitor picks out.
 */
package com.evvirex.common.model.monitors;

import com.evvirex.common.monitors.ApplicationType;

public enum MonitorType {
    HTTP(ApplicationType.HTTP),
    Launch(ApplicationType.ClientServer),
    BootProfiler(ApplicationType.BootProfiler),
    Outlook(ApplicationType.Outlook),
    HostResources(ApplicationType.HostResources),
    EventLog(ApplicationType.GenericPlugin),
    MobileUserActivity(ApplicationType.Mobile),
    MobileDeviceMetrics(ApplicationType.Mobile),
    MacDeviceMetrics(ApplicationType.Mac),
    VDI(ApplicationType.VDI);

    private final ApplicationType applicationType;

    MonitorType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public int getApplicationTypeId() {
        return applicationType.getID();
    }

    public boolean isVdiMonitor() {
        return this == VDI;
    }
}
