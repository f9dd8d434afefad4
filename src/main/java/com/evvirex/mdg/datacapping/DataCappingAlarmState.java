/*
 * Alarm severities, each tied to an X.733 perceived severity and a level from 0 to 2.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.system.snmp.SnmpConstants.PerceivedSeverityX733;

public enum DataCappingAlarmState {
    CLEARED(PerceivedSeverityX733.CLEARED, 0),
    MINOR(PerceivedSeverityX733.MINOR, 1),
    MAJOR(PerceivedSeverityX733.MAJOR, 2);

    private PerceivedSeverityX733 systemEventSeverity;
    private int level;

    private DataCappingAlarmState(PerceivedSeverityX733 systemEventSeverity, int level) {
        this.systemEventSeverity = systemEventSeverity;
        this.level = level;
    }

    public PerceivedSeverityX733 getSystemEventSeverity() {
        return systemEventSeverity;
    }

    /**
     * Maps 0, 1 and 2 to CLEARED, MINOR and MAJOR, whatever instance it is called on; any other
     * level throws IllegalArgumentException.
     */
    public DataCappingAlarmState getByLevel(int level) {
        switch (level) {
            case 0: return CLEARED;
            case 1: return MINOR;
            case 2: return MAJOR;
        }
        throw new IllegalArgumentException("No such level: " + level);
    }

    /**
     * MAJOR gives MINOR and MINOR gives CLEARED; CLEARED stays CLEARED rather than asking for
     * level -1.
     */
    public DataCappingAlarmState getReducedState() {
        if (level > 0) {
            return getByLevel(level-1);
        }
        return CLEARED;
    }


}
