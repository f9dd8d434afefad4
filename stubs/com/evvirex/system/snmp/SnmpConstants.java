/* Stand-in for the platform's SnmpConstants: the X.733 alarm fields the code names (written from its callers). */
package com.evvirex.system.snmp;

public class SnmpConstants {

    public enum EventTypeX733 {
        ENVIRONMENTAL_ALARM,
        DATA_CAPPING_ALERT
    }

    public enum ProbableCauseX733 {
        UNDERLYING_RESOURCE_UNAVAILABLE,
        CONFIGURATION_OR_CUSTOMISATION_ERROR,
        ConnectionThresholdReached
    }

    public enum PerceivedSeverityX733 {
        CLEARED,
        MINOR,
        MAJOR,
        CRITICAL
    }

    public enum OriginatingComponent {
        EPM
    }
}
