/* Stand-in for the platform's SystemEventId: the system events the code raises alarms for (written from its callers). */
package com.evvirex.system.snmp;

public enum SystemEventId {
    CS_JMS_AVAILABILITY,
    DA_FILE_READ_ERROR,
    DA_ITEM_READ_ERROR,
    MOBILE_DATA_CAPPING_IDS_DATA_CAPPING_THRESHOLD_EXCEEDED
}
