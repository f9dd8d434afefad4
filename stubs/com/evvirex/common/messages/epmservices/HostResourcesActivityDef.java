/* Stand-in for the platform's HostResourcesActivityDef: the legal host-resources activity names (written from its callers). */
package com.evvirex.common.messages.epmservices;

public enum HostResourcesActivityDef {
    Cpu("CPU"),
    Memory("Memory"),
    Disk("Disk"),
    Network("Network"),
    RemoteFileShare("Remote File Share");

    private final String activityName;

    HostResourcesActivityDef(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }
}
