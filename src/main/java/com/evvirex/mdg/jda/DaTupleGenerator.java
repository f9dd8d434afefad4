/*
 * Turns a state machine into a tuple message of contextual and monitored attributes and forwards
 * it to the incoming-message consumer. generate first removes the machine from timer inspection,
 * then builds the measurements. It drops the tuple when a time-valued measurement exceeds the
 * activity's limit, or when no measurements remain. Otherwise it adds the contextuals and app key,
 * counts the tuple in DAStats and KPIs, and sends it. Failures are logged and never propagated to
 * the caller.
 */
package com.evvirex.mdg.jda;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.model.monitors.MeasurementUnit;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.epm.core.ReportingComponentContextLookup;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.mdg.epm.messages.IncomingDataCollectorTupleMessage;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.attributes.ContextualAttribute;
import com.evvirex.mdg.jda.attributes.MonitoredAttribute;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.values.NumericKpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class DaTupleGenerator {
	/**
	 * Used only in the trace and log text written by generate.
	 */
	public enum Reason {immediate, event, timer}

	private static final Logger logger = DA.logger;
	private static final AttributeTypes.Contextual appKeyCtx = AttributeTypes.Contextual.ApplicationKey;

	/**
	 * Computed once when the class loads; see getTimeMonitored.
	 */
	private static final AttributeTypes.Monitored[] timeMonitored = getTimeMonitored();
	private IncomingMessageConsumer incomingMessageConsumer;
	private ReportingComponentContextLookup contextLookup;
	private final DAStats daStats;
	private final NumericKpi kpiCreatedMessages;
	private final NumericKpi kpiCreatedContextuals;
	private final NumericKpi kpiCreatedMeasurements;
	/**
	 * Counts only tuples dropped for an over-limit time measurement; tuples with zero measurements
	 * are not recorded here.
	 */
	private final NumericKpi kpiDiscarded;

	public DaTupleGenerator(String daType, DAStats daStats, KpiCollector kpiCollector) {
		this.daStats = daStats;
		kpiCreatedMessages = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_CREATED_TUPLE_MESSAGES, daType));
		kpiCreatedContextuals = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_CREATED_CONTEXTUALS_ATTRIBUTES, daType));
		kpiCreatedMeasurements = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_CREATED_MONITORED_ATTRIBUTES, daType));
		kpiDiscarded = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_DISCARDED_MESSAGES, daType));
	}

	/**
	 * The unmark runs first, so the machine leaves timer inspection even when the tuple is dropped
	 * or fails. In the second try block the counters are recorded before handleMessage, so an
	 * exception thrown by the consumer is logged but still leaves the tuple counted as sent.
	 */
	public void generate(Reason reason, DaContext ctx, String appKey, StateMachine sm) {
		ctx.onTimer.unmarkStateMachineFromTimerInspection(sm);
		List<TupleMessageMeasurement> monitoredAttributes;
		try {
			monitoredAttributes = listMonitored(sm);
		} catch (SilentlyIgnoreTupleException e) {
			logger.trace("{}", e.getMessage());
			ctx.tracer.debug(e.getMessage());
			return;
		} catch (Exception e) {
			logger.error("Error constructing " + IncomingDataCollectorTupleMessage.class.getSimpleName() + " from " + sm, e);
			return;
		}
		if (monitoredAttributes.isEmpty()) {
			logger.trace("Discarding tuple-candidate with 0 measurements {}", sm);
			ctx.tracer.debug("Discarding tuple-candidate with 0 measurements ", sm);
			return;
		}
		logger.trace("Generating tuple ({}) from {}", reason, sm);
		ctx.tracer.debug("Generating tuple (", reason, ") from ", sm);
		try {
			List<TupleMessageContextualAttributeData> contextualAttributes = listContextuals(sm, appKey);
			// The tuple takes its time from the state machine's start-event timestamp, and its
			// context from the lookup by endpoint id.
			IncomingDataCollectorTupleMessage tuple = new IncomingDataCollectorTupleMessage(
					sm.getEndpointId(), sm.getActivity().getMonitorType(), contextLookup.getContextByEPId(sm.getEndpointId()),
					sm.getActivity().getMonitorId(), sm.getActivity().getActivityId(),
					sm.getStartEventTimestamp(), contextualAttributes, monitoredAttributes);
			daStats.reportValue(DAStatsType.DA_SENT_TUPLES, 1);
			daStats.reportValue(DAStatsType.DA_SENT_TUPLES_CONTEXTUAL_ATTRIBUTES, contextualAttributes.size());
			daStats.reportValue(DAStatsType.DA_SENT_TUPLES_MONITORED_ATTRIBUTES, monitoredAttributes.size());
			kpiCreatedMessages.record(1);
			kpiCreatedContextuals.record(contextualAttributes.size());
			kpiCreatedMeasurements.record(monitoredAttributes.size());
			logger.trace("Sending tuple {}", tuple);
			ctx.tracer.debug("Sending tuple ", tuple);
			incomingMessageConsumer.handleMessage(tuple);
		} catch (RuntimeException e) {
			logger.error("Error constructing " + IncomingDataCollectorTupleMessage.class.getSimpleName() + " from " + sm, e);
		}
	}

	/**
	 * Keeps activity contextuals in order and skips null transforms, then appends the app key last
	 * only when it is neither null nor empty. Example: three contextuals with one null and appKey
	 * "k" give three entries.
	 */
	private List<TupleMessageContextualAttributeData> listContextuals(StateMachine sm, String appKey) {
		ContextualAttribute[] contextuals = sm.getActivity().getContextualAttributes();
		List<TupleMessageContextualAttributeData> list = new ArrayList<>(contextuals.length);
		for (ContextualAttribute ctx : contextuals) {
			TupleMessageContextualAttributeData value = ctx.transform(sm);
			if (value != null) {
				list.add(value);
			}
		}
		if (StringUtils.isNotEmpty(appKey)) {
			list.add(new TupleMessageContextualAttributeData(appKeyCtx.getID(), appKey));
		}
		return list;
	}

	private List<TupleMessageMeasurement> listMonitored(StateMachine sm) throws SilentlyIgnoreTupleException {
		Activity activity = sm.getActivity();
		// Keyed by type: when two monitored attributes share a type, the later measurement
		// overwrites the earlier one. The values later come out in enum order, not configuration
		// order.
		EnumMap<AttributeTypes.Monitored, TupleMessageMeasurement> measurements = new EnumMap<>(AttributeTypes.Monitored.class);
		for (MonitoredAttribute mon : activity.getMonitoredAttributes()) {
			TupleMessageMeasurement measurement = mon.transform(sm);
			if (measurement != null) {
				measurements.put(mon.getType(), measurement);
			}
		}
		return verifyMonitoredAttributes(sm, measurements);
	}

	private List<TupleMessageMeasurement> verifyMonitoredAttributes(StateMachine sm, EnumMap<AttributeTypes.Monitored, TupleMessageMeasurement> measurements) throws SilentlyIgnoreTupleException {
		// The first over-limit type throws, so the remaining types are not checked.
		for (AttributeTypes.Monitored monitored : timeMonitored) {
			verifyTimedMonitoredAttribute(sm, measurements, monitored);
		}
		removeActivityResponseOnAvailabilityError(measurements);
		return new ArrayList<>(measurements.values());
	}

	private void verifyTimedMonitoredAttribute(StateMachine sm,
											   EnumMap<AttributeTypes.Monitored, TupleMessageMeasurement> measurements,
											   AttributeTypes.Monitored key) throws SilentlyIgnoreTupleException {
		TupleMessageMeasurement value = measurements.get(key);
		// The comparison is strict: with a limit of 60, a value of 60.0 is kept and 75.0 drops the
		// whole tuple, counting it in kpiDiscarded and DA_DISCARDED_TUPLES.
		if (value != null && (double) value.getValue() > sm.getActivity().getMaxMeasurementSeconds()) {
			kpiDiscarded.record(1);
			daStats.reportValue(DAStatsType.DA_DISCARDED_TUPLES, 1);
			throw new SilentlyIgnoreTupleException("Dropping tuple-candidate with large " + key + "=" + value.getValue() + ". Monitored attributes: " + measurements);
		}
	}

	private void removeActivityResponseOnAvailabilityError(EnumMap<AttributeTypes.Monitored, TupleMessageMeasurement> measurements) {
		TupleMessageMeasurement availability = measurements.get(AttributeTypes.Monitored.Availability);
		// Only an availability value exactly equal to "1;1" removes ActivityResponse; any other
		// value leaves it in place.
		if (availability != null && "1;1".equals(availability.getValue())) {
			TupleMessageMeasurement activityResponse = measurements.get(AttributeTypes.Monitored.ActivityResponse);
			if (activityResponse != null) {
				measurements.remove(AttributeTypes.Monitored.ActivityResponse);
			}
		}
	}

	public void setIncomingMessageConsumer(IncomingMessageConsumer incomingMessageConsumer) {
		this.incomingMessageConsumer = incomingMessageConsumer;
	}

	public void setContextLookup(ReportingComponentContextLookup contextLookup) {
		this.contextLookup = contextLookup;
	}

	/**
	 * A checked exception whose message generate writes only to the trace log and the tracer, not
	 * the error log.
	 */
	private static class SilentlyIgnoreTupleException extends Exception {
		private SilentlyIgnoreTupleException(String message) {
			super(message);
		}
	}

	/**
	 * Selects every Monitored type whose default unit is Second, minus ServerID and the eight
	 * plugin types. The TreeSet orders them by enum declaration, which fixes the order in which
	 * they are checked.
	 */
	private static AttributeTypes.Monitored[] getTimeMonitored() {
		Set<AttributeTypes.Monitored> list = new TreeSet<>();
		for (AttributeTypes.Monitored monitored : AttributeTypes.Monitored.values()) {
			if (monitored.getDefaultMeasurementUnit() == MeasurementUnit.Second) {
				list.add(monitored);
			}
		}
		list.removeAll(Arrays.asList(
				AttributeTypes.Monitored.ServerID, AttributeTypes.Monitored.PluginMonitored1,
				AttributeTypes.Monitored.PluginMonitored2, AttributeTypes.Monitored.PluginMonitored3, AttributeTypes.Monitored.PluginMonitored4,
				AttributeTypes.Monitored.PluginMonitored5, AttributeTypes.Monitored.PluginMonitored6, AttributeTypes.Monitored.PluginMonitored7,
				AttributeTypes.Monitored.PluginMonitored8));
		return list.toArray(new AttributeTypes.Monitored[list.size()]);
	}
}
