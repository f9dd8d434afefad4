/*
 * Builds one incoming tuple message from a flat list of VDI measurements. The constructor stamps
 * the message with the reporting context, the current time and the context's endpoint id. It then
 * groups the measurements by a key made of their application type, monitor, activity, contextual
 * id and value, and timestamp. Each group becomes one tuple carrying one measurement set stamped
 * with the group's timestamp, and the tuples end up in incomingTuples.
 */
package com.evvirex.vdi.epm;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.messages.data.TupleMessageMeasurementSet;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent.VdiMeasurement;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingVdiTupleMessage extends IncomingTupleMessage {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingVdiTupleMessage.class);


    public IncomingVdiTupleMessage(ReportingComponentContext context, List<VdiMeasurement> measurements) {


        setReportingComponentContext(context);
        // This is the message's creation time; each measurement's own timestamp travels separately
        // in its group's measurement set.
        setTimestamp(System.currentTimeMillis());
        physicalId = context.getEpID();

        // Example: measurements A and B share monitor, activity, contextual and timestamp 1000,
        // and C differs only by timestamp 2000; this gives two keys, {A,B} and {C}, and so two
        // tuples.
        ListMultimap<GroupByKey, VdiMeasurement> groupedMeasurements = group(measurements);

        Map<GroupByKey, TupleMessageTuple> group2Tuples = new HashMap<>();
        for (GroupByKey group : groupedMeasurements.keySet()) {

            List<VdiMeasurement> measurementsForGroup = groupedMeasurements.get(group);
            TupleMessageTuple tuple = group2Tuples.get(group);

            if (tuple == null) {
                // The endpoint id from the context is passed as both of the first two constructor
                // arguments.
                tuple = new TupleMessageTuple(physicalId, physicalId, group.appType);

                tuple.setActivityId(group.activityId);
                tuple.setMonitorId(group.monitorId);
                // The hypervisor flag comes from the endpoint type descriptor, so it is the same
                // for every tuple in the message.
                tuple.setMobileOrHypervisor(context.getEndpointTypeDescriptor().isHypervisor());
                // The contextual list holds at most one entry and is empty when the group has no
                // contextual id.
                tuple.setContextuals(extractContextuals(group.ctxID, group.ctxValue));

                group2Tuples.put(group, tuple);
            }

            // One timestamp fits the whole set because key equality includes the timestamp, so
            // every measurement in the group shares it.
            TupleMessageMeasurementSet mad = extractMonitored(measurementsForGroup, group.timestamp);
            tuple.addMonitoredAttributes(mad);

            group2Tuples.put(group, tuple);

        }


        // Tuple order follows HashMap iteration, so it is unspecified and unrelated to the input
        // order.
        incomingTuples = new ArrayList<>(group2Tuples.values());


    }

    /**
     * ArrayListMultimap keeps each key's measurements in input order and keeps duplicates, so no
     * measurement is dropped.
     */
    private ListMultimap<GroupByKey, VdiMeasurement> group(List<VdiMeasurement> measurements) {
        ListMultimap<GroupByKey, VdiMeasurement> result = ArrayListMultimap.create();


        for (VdiMeasurement measurement : measurements) {
            result.put(new GroupByKey(measurement), measurement);
        }

        return result;
    }

    /**
     * A contextual value is still passed when it is null, as long as the id is present.
     */
    private List<TupleMessageContextualAttributeData> extractContextuals(Integer ctxId, String ctxValue) {
        List<TupleMessageContextualAttributeData> contextuals = new ArrayList<>();

        if (ctxId != null) {
            contextuals.add(new TupleMessageContextualAttributeData(ctxId, ctxValue));
        }

        return contextuals;
    }


    /**
     * Produces one entry per measurement, keyed by its MA id and carrying the reported value
     * unchanged; groups built above always hold at least one measurement.
     */
    private TupleMessageMeasurementSet extractMonitored(List<VdiMeasurement> measurements, long timestamp) {
        List<TupleMessageMeasurement> mas = new ArrayList<>();

        for (VdiMeasurement measurement : measurements) {

            int maId = measurement.getMa().getMaID();

            mas.add(new TupleMessageMeasurement(maId, measurement.getValue()));

        }


        return new TupleMessageMeasurementSet(mas, timestamp);
    }


    /**
     * Value key for grouping. Equality covers all six fields, and the two nullable contextual
     * fields are compared with Objects.equals, so null matches null.
     */
    private static class GroupByKey {
        public final int appType;
        public final int monitorId;
        public final int activityId;
        public final Integer ctxID;
        public final String ctxValue;
        public final long timestamp;

        public GroupByKey(VdiMeasurement measurement) {
            this.appType = measurement.getMa().getApplicationType();
            this.monitorId = measurement.getMa().getMonitorID();
            this.activityId = measurement.getMa().getActivityID();
            this.ctxID = measurement.getMa().getCtxID();
            this.ctxValue = measurement.getCtxValue();
            this.timestamp = measurement.getTimestamp();
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupByKey groupBy = (GroupByKey) o;

            return appType == groupBy.appType && monitorId == groupBy.monitorId && activityId == groupBy.activityId
                    && timestamp == groupBy.timestamp && Objects.equals(ctxID, groupBy.ctxID)
                    && Objects.equals(ctxValue, groupBy.ctxValue);
        }

        @Override
        public int hashCode() {
            // Uses exactly the fields that equals compares, which the HashMap and the multimap
            // need for equal keys to land in the same bucket.
            return Objects.hash(appType, monitorId, activityId, ctxID, ctxValue, timestamp);
        }
    }



}
