/*
 * Turns vCenter performance samples in CSV form into one measurements event per call and posts it
 * on the event bus. processCounter walks each entity's metric group, resolves the entity id
 * through the subclass's extractID, and maps each series to a configured monitored attribute by
 * the counter's full name. It then reduces the series' samples to one value with an aggregation
 * calculator and stores that value under the group's last sample timestamp. Subclasses decide the
 * key type K, build the event, and map entity references to ids.
 */
package com.evvirex.vdi.vcenter.dc.counters;

import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.VDIMonitoredAttribute;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Doubles;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricSeriesCSV;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * K is the entity id type used as the key for measurements in the event; subclasses fix it through
 * createMeasurementsEvent and extractID.
 */
public abstract class CounterProcessor<K> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CounterProcessor.class);
    private static final DateTimeFormatter ISO_DATE_TIME_PARSER = ISODateTimeFormat.dateTimeNoMillis();
    protected final EventBus eventBus;
    protected final CountersMetaData metaData;
    // counter full name -> VDIMonitoredAttribute
    private final Map<String, VDIMonitoredAttribute> counters;


    public CounterProcessor(EventBus eventBus, CountersMetaData metaData, Map<String, VDIMonitoredAttribute> counters) {
        this.eventBus = eventBus;
        this.metaData = metaData;
        this.counters = counters;
    }

    // perf metric counters are grouped as follows:
    // each perf metric counter group belong to a single VM\Host
    // inside the group there are PerfMetricSeriesCSV each belong to a different counter,
    // each PerfMetricSeriesCSV contains a multiple values, one value for each sampling timestamp
    public void processCounter(List<PerfEntityMetricCSV> metrics) {
        // A single event collects every entity in the list and is posted once at the end, even if
        // every metric was skipped.
        VdiMeasurementsEvent<K> measurementsEvent = createMeasurementsEvent();

        for (PerfEntityMetricCSV metric : metrics) {
            K id = extractID(metric.getEntity());
            if (id == null) {
                LOGGER.warn("No Id is found for entity [{}] , skipping metric", VCenterToStringUtils.toString(metric.getEntity()));
                continue;
            }
            // Each value in the group is reduced to one number, so the whole group takes the time
            // of its last sample.
            long timestamp = extractTimestamp(metric.getSampleInfoCSV());

            for (PerfMetricSeriesCSV series : metric.getValue()) {

                PerfCounterInfo perfCounterInfo = metaData.getCountersInfo(series.getId().getCounterId());
                // The counter id is turned back into a full counter name because the counters map
                // is keyed by name, not by id.
                String counterName = CountersMetaData.fullCounterName(perfCounterInfo);

                VDIMonitoredAttribute monitoredAttribute = counters.get(counterName);

                if (monitoredAttribute == null) {
                    LOGGER.warn("No Monitored Attribute found for counter '{}' fetched from vCenter", counterName);
                    continue;
                }

                String ctxValue = series.getId().getInstance();
                // Counters configured with a context are requested per instance, so a series with
                // a blank instance is an aggregate row and is dropped; series without context keep
                // whatever instance string they carry.
                if (monitoredAttribute.hasCtx()) {
                    if (StringUtils.isBlank(ctxValue)) {
                        continue;
                    }
                }

                // An aggregation set on the attribute wins; otherwise the calculator is picked by
                // the name of the counter's rollup type, so the two name sets must match.
                AggregationCalculator aggregationCalculator =
                        monitoredAttribute.getAggregationCalculator() != null ? monitoredAttribute.getAggregationCalculator() : AggregationCalculator.valueOf(perfCounterInfo.getRollupType().name());

                double value = aggregationCalculator.calculate(parse(series.getValue()));

                String unit = perfCounterInfo.getUnitInfo().getKey();
                // Percent counters are scaled down by 100, e.g. a reduced value of 2550 becomes
                // 25.5.
                if ("percent".equals(unit)) {
                    value = value / 100;
                }

                // A NaN result is not recorded, so that series simply produces no measurement.
                if (!Double.isNaN(value)) {
                    measurementsEvent.addMeasurement(id, new VdiMeasurementsEvent.VdiMeasurement(monitoredAttribute, value, timestamp, ctxValue));
                }
            }
        }
        // Posted even when no measurement was added, so subscribers may receive empty events.
        eventBus.post(measurementsEvent);
    }

    protected abstract VdiMeasurementsEvent<K> createMeasurementsEvent();

    protected abstract K extractID(ManagedObjectReference entity);

    /**
     * The sample info holds comma-separated interval and timestamp pairs, and only the text after
     * the last comma is parsed. For example, "20,T1,20,T2" yields T2. The timestamp must be in ISO
     * form without milliseconds, or Joda throws.
     */
    private long extractTimestamp(String sampleInfoCSV) {
        String lastTimestampString = StringUtils.substringAfterLast(sampleInfoCSV, ",");
        return ISO_DATE_TIME_PARSER.parseMillis(lastTimestampString);
    }

    /**
     * Negative samples are dropped rather than counted, e.g. "120,-1,80" gives [120.0, 80.0]. A
     * token that is not a number makes Double.parseDouble throw and aborts the whole
     * processCounter call.
     */
    protected double[] parse(String csv) {
        String[] strings = csv.split(",");
        List<Double> doubles = new ArrayList<>(strings.length);
        for (String string : strings) {
            double value = Double.parseDouble(string);
            if (value >= 0) {
                doubles.add(value);
            }
        }

        return Doubles.toArray(doubles);
    }
}
