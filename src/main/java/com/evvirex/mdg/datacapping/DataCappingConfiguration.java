/*
 * Holds the data-capping thresholds and alert timing as a configuration object bound to the node
 * at PATH, with one GRField key per value. The SaaS capping policy reads the bounds and the
 * per-app threshold from this shared instance on each count change and each connection check, so
 * values copied in by update apply from the next event. alarmUpdateFrequencyInMinutes is read
 * once, when that policy schedules its alert task.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GRObjectMapped
public class DataCappingConfiguration extends ConfigurationMappedObject implements UpdatableGRObject<DataCappingConfiguration> {

    private static Logger LOG = LoggerFactory.getLogger(DataCappingConfiguration.class);

    public static final String PATH = "/evvirex/mobile/dataCapping";

    /**
     * Per-application collector count below which an app may still connect while capping is on;
     * e.g. 10 lets an app with 9 collectors connect and refuses one with 10.
     */
    @GRField("appDataCappingLowerThreshold")
    private int appDataCappingLowerThreshold;
    /**
     * Total collector count at which capping turns on; any total below it leaves capping off.
     */
    @GRField("dataCappingLowerBound")
    private int dataCappingLowerBound;
    /**
     * Total collector count at or above which every new connection is refused; it must exceed
     * dataCappingLowerBound, or the capping-on state can never be reached.
     */
    @GRField("dataCappingUpperBound")
    private int dataCappingUpperBound;
    /**
     * The alerts/ prefix keys these four settings apart from the bounds.
     */
    @GRField("alerts/upperBoundHysteresis")
    private int upperBoundHysteresis;
    @GRField("alerts/lowerBoundHysteresis")
    private int lowerBoundHysteresis;
    @GRField("alerts/timeInSecondsToReduceAlertSeverity")
    private int timeInSecondsToReduceAlertSeverity;
    @GRField("alerts/alarmUpdateFrequencyInMinutes")
    private int alarmUpdateFrequencyInMinutes;

    public DataCappingConfiguration() {
        super(PATH);
    }

    public void setUpperBoundHysteresis(int upperBoundHysteresis) {
        this.upperBoundHysteresis = upperBoundHysteresis;
    }

    public void setLowerBoundHysteresis(int lowerBoundHysteresis) {
        this.lowerBoundHysteresis = lowerBoundHysteresis;
    }

    public void setTimeInSecondsToReduceAlertSeverity(int timeInSecondsToReduceAlertSeverity) {
        this.timeInSecondsToReduceAlertSeverity = timeInSecondsToReduceAlertSeverity;
    }

    public int getUpperBoundHysteresis() {
        return upperBoundHysteresis;
    }

    public int getLowerBoundHysteresis() {
        return lowerBoundHysteresis;
    }

    public int getTimeInSecondsToReduceAlertSeverity() {
        return timeInSecondsToReduceAlertSeverity;
    }

    public int getAppDataCappingLowerThreshold() {
        return appDataCappingLowerThreshold;
    }

    public void setAppDataCappingLowerThreshold(int appDataCappingLowerThreshold) {
        this.appDataCappingLowerThreshold = appDataCappingLowerThreshold;
    }

    public int getDataCappingLowerBound() {
        return dataCappingLowerBound;
    }

    public void setDataCappingLowerBound(int dataCappingLowerBound) {
        this.dataCappingLowerBound = dataCappingLowerBound;
    }

    public int getDataCappingUpperBound() {
        return dataCappingUpperBound;
    }

    public void setDataCappingUpperBound(int dataCappingUpperBound) {
        this.dataCappingUpperBound = dataCappingUpperBound;
    }

    public int getAlarmUpdateFrequencyInMinutes() {
        return alarmUpdateFrequencyInMinutes;
    }

    public void setAlarmUpdateFrequencyInMinutes(int alarmUpdateFrequencyInMinutes) {
        this.alarmUpdateFrequencyInMinutes = alarmUpdateFrequencyInMinutes;
    }

    /**
     * Copies the bounds, the per-app threshold, the hysteresis values and the severity-reduction
     * time from newGRObj into this instance in place, so holders of this object read the new
     * values on their next check.
     */
    @Override
    public void update(DataCappingConfiguration newGRObj){
        LOG.info("Enter updateConfiguration():: newGRObj [{}]", newGRObj);
        appDataCappingLowerThreshold = newGRObj.appDataCappingLowerThreshold;
        dataCappingLowerBound = newGRObj.dataCappingLowerBound;
        dataCappingUpperBound = newGRObj.dataCappingUpperBound;
        upperBoundHysteresis = newGRObj.upperBoundHysteresis;
        lowerBoundHysteresis = newGRObj.lowerBoundHysteresis;
        timeInSecondsToReduceAlertSeverity = newGRObj.timeInSecondsToReduceAlertSeverity;
    }

    @Override
    public String toString() {
        return "DataCappingConfiguration{" +
                "appDataCappingLowerThreshold=" + appDataCappingLowerThreshold +
                ", dataCappingLowerBound=" + dataCappingLowerBound +
                ", dataCappingUpperBound=" + dataCappingUpperBound +
                ", upperBoundHysteresis=" + upperBoundHysteresis +
                ", lowerBoundHysteresis=" + lowerBoundHysteresis +
                ", timeInSecondsToReduceAlertSeverity=" + timeInSecondsToReduceAlertSeverity +
                '}';
    }
}
