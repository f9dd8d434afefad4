/* Stand-in for the platform's BootProfilerActivityDef: the legal boot-profiler activity names (written from its callers). */
package com.evvirex.common.messages.epmservices;

public enum BootProfilerActivityDef {
    Boot("Boot"),
    Logon("Logon");

    private final String activityName;

    BootProfilerActivityDef(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }
}
