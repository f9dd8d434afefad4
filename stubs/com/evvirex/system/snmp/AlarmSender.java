/* Stand-in for the platform's AlarmSender: instead of sending SNMP traps it logs each alarm (written from its callers). */
package com.evvirex.system.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSender {

    private static final Logger LOG = LoggerFactory.getLogger(AlarmSender.class);
    private static final AlarmSender INSTANCE = new AlarmSender();

    public static AlarmSender getInstance() {
        return INSTANCE;
    }

    /**
     * A CLEARED alarm is logged at info level, any other severity as an error.
     */
    public void sendSystemAlarm(SnmpConstants.EventTypeX733 eventType, SystemEventId systemEventId,
            SnmpConstants.ProbableCauseX733 probableCause, SnmpConstants.PerceivedSeverityX733 severity,
            String content, SnmpConstants.OriginatingComponent originatingComponent) {
        String alarm = String.format("ALARM %s [%s] event[%s] cause[%s] from[%s]: %s",
                severity, eventType, systemEventId, probableCause, originatingComponent, content);
        if (severity == SnmpConstants.PerceivedSeverityX733.CLEARED) {
            LOG.info(alarm);
        } else {
            LOG.error(alarm);
        }
    }
}
