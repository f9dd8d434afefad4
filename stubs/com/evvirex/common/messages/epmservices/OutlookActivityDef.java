/* Stand-in for the platform's OutlookActivityDef: the legal Outlook activity names (written from its callers). */
package com.evvirex.common.messages.epmservices;

public enum OutlookActivityDef {
    SendMail("Send Mail"),
    OpenMail("Open Mail");

    private final String activityName;

    OutlookActivityDef(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityName() {
        return activityName;
    }
}
