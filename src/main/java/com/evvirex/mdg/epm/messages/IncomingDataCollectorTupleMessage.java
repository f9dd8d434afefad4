/*
 * Builds an incoming tuple message from one endpoint's data-collector report. The constructor
 * stamps the message with the current server time and stores the reporting context and endpoint
 * id. It wraps every monitored attribute in a single measurement set that keeps the agent's own
 * timestamp, and adds exactly one tuple to the inherited incomingTuples list.
 */
package com.evvirex.mdg.epm.messages;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.messages.data.TupleMessageMeasurementSet;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.system.time.TimeManager;
import com.google.common.collect.Lists;

import java.util.List;

public class IncomingDataCollectorTupleMessage extends IncomingTupleMessage
{

    public IncomingDataCollectorTupleMessage(final int endpointId, final MonitorType monitorType, final
    ReportingComponentContext context, final int monitorId, final Integer activityId, long agentTimestamp,
					     final List<TupleMessageContextualAttributeData> contextualAttributes,
					     final List<TupleMessageMeasurement> monitoredAttributes)
    {
	// "fabricated" time
	this.setTimestamp(TimeManager.currentTimeMillis());

	this.setReportingComponentContext(context);
	// physicalId is passed as both id arguments of the tuple built below, so it must be set before
	// that tuple is created.
	this.physicalId = endpointId;

	// The tuple's application type id comes from the monitor type, not from the context.
	int applicationTypeId = monitorType.getApplicationType().getID();

	// a single measurement set holding all monitored attributes
	final TupleMessageMeasurementSet measurement = new TupleMessageMeasurementSet(monitoredAttributes, agentTimestamp);

	final TupleMessageTuple tuple = new TupleMessageTuple(physicalId, physicalId, applicationTypeId,
		contextualAttributes, Lists.newArrayList(measurement));
	// activityId is a boxed Integer and is handed to the tuple unchanged.
	tuple.setActivityId(activityId);

	tuple.setMonitorId(monitorId);
	// Every tuple from this message is flagged mobile-or-hypervisor and carries the account id
	// taken from the reporting context.
	tuple.setMobileOrHypervisor(true);
	tuple.setAccountId(context.getAccountId());

	this.incomingTuples.add(tuple);
    }
}
