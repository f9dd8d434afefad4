/*
 * Base for publishers that push messages to the communication layer and raise or clear a system
 * alarm on its availability. sendMessage swallows send failures and tracks them in the
 * isProblematic flag, so the alarm is sent once on the first failure and cleared once on the next
 * success. clRequestNoWait skips that handling.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;
import com.evvirex.system.snmp.AlarmSender;
import com.evvirex.system.snmp.SnmpConstants;
import com.evvirex.system.snmp.SystemEventId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePublisher {

    /**
     * Shared by every publisher instance, while LOG below belongs to each instance and is named
     * after the concrete subclass.
     */
    private static final AlarmSender alarmSender = AlarmSender.getInstance();
    protected final Logger           LOG         = LoggerFactory.getLogger(this.getClass());
    /**
     * True after a failed send until a later one succeeds, which makes the alarm edge-triggered:
     * three failed sends followed by one success give one CRITICAL and one CLEARED alarm.
     */
    private boolean isProblematic = false;
    private CLApi     clApi;

    protected BasePublisher(CLApi clApi) {
        this.clApi = clApi;
    }

    protected void clRequestNoWait(CLMessage message, CLDestination destination) {
        // Passes CurrentEPM as the third destination; any exception reaches the caller and no
        // alarm is raised.
        clApi.requestNoWait(message, destination, CLDestination.CurrentEPM);

    }

    public void sendMessage(CLMessage message, CLDestination clDestination) {
        try {
            LOG.debug("sending msg [{}] to [{}]", message, clDestination);
            clApi.send(message, clDestination);
            if (isProblematic) {
                alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM, SystemEventId.CS_JMS_AVAILABILITY,
                        SnmpConstants.ProbableCauseX733.UNDERLYING_RESOURCE_UNAVAILABLE, SnmpConstants.PerceivedSeverityX733.CLEARED,
                        "JMS in unavailable", SnmpConstants.OriginatingComponent.EPM);
                isProblematic = false;
            }
        } catch (Exception e) {
            LOG.error("unable to send message: ", e);
            if (!isProblematic) {
                alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM, SystemEventId.CS_JMS_AVAILABILITY,
                        SnmpConstants.ProbableCauseX733.UNDERLYING_RESOURCE_UNAVAILABLE, SnmpConstants.PerceivedSeverityX733.CRITICAL,
                        "JMS in unavailable", SnmpConstants.OriginatingComponent.EPM);
                isProblematic = true;
            }
        }
    }
}
