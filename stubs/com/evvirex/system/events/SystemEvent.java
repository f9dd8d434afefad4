/* Stand-in for the platform's SystemEvent: the fields of one system alarm (written from its callers). */
package com.evvirex.system.events;

import com.evvirex.system.snmp.SnmpConstants;
import com.evvirex.system.snmp.SystemEventId;

public class SystemEvent {

    private final int machineId;
    private final SystemEventId systemEventId;
    private final SnmpConstants.EventTypeX733 type;
    private final SnmpConstants.ProbableCauseX733 probableCause;
    private final SnmpConstants.PerceivedSeverityX733 perceivedSeverity;
    private final SnmpConstants.OriginatingComponent originatingComponent;
    private final String content;

    public SystemEvent(int machineId, SystemEventId systemEventId, SnmpConstants.EventTypeX733 type,
            SnmpConstants.ProbableCauseX733 probableCause, SnmpConstants.PerceivedSeverityX733 perceivedSeverity,
            SnmpConstants.OriginatingComponent originatingComponent, String content) {
        this.machineId = machineId;
        this.systemEventId = systemEventId;
        this.type = type;
        this.probableCause = probableCause;
        this.perceivedSeverity = perceivedSeverity;
        this.originatingComponent = originatingComponent;
        this.content = content;
    }

    public SystemEventId getSystemEventId() {
        return systemEventId;
    }

    public SnmpConstants.EventTypeX733 getType() {
        return type;
    }

    public SnmpConstants.ProbableCauseX733 getProbableCause() {
        return probableCause;
    }

    public SnmpConstants.PerceivedSeverityX733 getPerceivedSeverity() {
        return perceivedSeverity;
    }

    public SnmpConstants.OriginatingComponent getOriginatingComponent() {
        return originatingComponent;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "SystemEvent[machine " + machineId + ", " + systemEventId + ", " + perceivedSeverity + ", " + content + "]";
    }
}
