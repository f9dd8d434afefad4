/*
 * Builds an endpoint-attributes report from an application event and an external address, and
 * passes it to an incoming-message consumer. report asks createStaticAttributes for attribute data
 * and stops with only a trace when the list is empty. Otherwise it stamps the report with the
 * endpoint's reporting-component context, counts it in DAStats and two KPIs, and hands it on. Both
 * setters must have been called before the first report that has attributes, because report uses
 * the consumer and the context lookup without checking them.
 */
package com.evvirex.mdg.jda;

import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.core.ReportingComponentContextLookup;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.mdg.jda.configuration.DaConfiguration;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.values.NumericKpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class DaEndpointAttributesGenerator {
	private static final Logger logger = DA.logger;
	/**
	 * Shared by every instance; createStaticAttributes checks its transform result for null, so a
	 * null result adds no external-address attribute.
	 */
	private static final EndpointAttribute externalAddressEpa =
			new EndpointAttribute(32072,"EXTERNAL_ADDRESS", "EXTERNAL_ADDRESS");

	private final DAStats daStats;

	private IncomingMessageConsumer incomingMessageConsumer;
	private ReportingComponentContextLookup contextLookup;
	/**
	 * Registered with a five-minute period; report records 1 here per report sent, and records the
	 * attribute count in kpiCreatedAttributes.
	 */
	private final NumericKpi kpiCreatedMessages;
	private final NumericKpi kpiCreatedAttributes;

	public DaEndpointAttributesGenerator(String daType, DAStats daStats, KpiCollector kpiCollector) {
		this.daStats = daStats;
		kpiCreatedMessages = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_CREATED_REPORTS, daType));
		kpiCreatedAttributes = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM_DA, KpiType.RATE_CREATED_REPORTS_EP_ATTRIBUTES, daType));
	}

	/**
	 * The timestamp becomes the report's timestamp, and endpointId selects the reporting-component
	 * context. Example: two configured attributes, the event carries a value for one of them, and
	 * the external address transforms to non-null; the report then has 2 entries, DA_SENT_REPORTS
	 * rises by 1 and DA_SENT_REPORTS_ATTRIBUTES rises by 2.
	 */
	public void report(DaPathTracer tracer, DaConfiguration cfg, long timestamp, int endpointId, ApplicationEvent event, String externalAddress) {
		List<IncomingReportMessage.AttributeData> attributeData = createStaticAttributes(cfg, event, externalAddress);
		if (attributeData.isEmpty()) {
			logger.trace("Not generating report: no attributes {}", event);
			tracer.debug("Not generating report: no attributes");
			return;
		}
		tracer.debug("Generating report");
		IncomingReportMessage report = new IncomingReportMessage(timestamp, attributeData);
		report.setReportingComponentContext(contextLookup.getContextByEPId(endpointId));
		daStats.reportValue(DAStatsType.DA_SENT_REPORTS, 1);
		daStats.reportValue(DAStatsType.DA_SENT_REPORTS_ATTRIBUTES, attributeData.size());
		kpiCreatedMessages.record(1);
		kpiCreatedAttributes.record(attributeData.size());
		logger.trace("Generating endpoint attributes report {}", report);
		tracer.debug("Generating endpoint attributes report ", report);
		incomingMessageConsumer.handleMessage(report);
	}

	/**
	 * Puts the external-address entry first, then configured attributes in configuration order.
	 * Attributes whose event value is null are skipped, as are those whose transform returns null.
	 */
	private List<IncomingReportMessage.AttributeData> createStaticAttributes(DaConfiguration cfg, ApplicationEvent event, String externalAddress) {
		EndpointAttribute[] endpointAttributes = cfg.getEndpointAttributes();
		IncomingReportMessage.AttributeData extAddr = externalAddressEpa.transform(externalAddress);
		// Early exit that returns an immutable empty list. With configured attributes but a null
		// event and no external address, the method instead returns an empty ArrayList, which
		// report also treats as empty.
		if (endpointAttributes.length == 0 && extAddr == null) {
			return Collections.emptyList();
		}
		if (logger.isTraceEnabled()) {
			logger.trace("createStaticAttributes from {} with {}", event,  Arrays.toString(endpointAttributes));
		}
		List<IncomingReportMessage.AttributeData> attributes = new ArrayList<>(endpointAttributes.length);
		if (extAddr != null) {
			attributes.add(extAddr);
		}
		// A null event contributes no configured attributes, so at most the external-address entry
		// is returned.
		if (event != null) {
			for (EndpointAttribute epa : endpointAttributes) {
				Object value = event.get(epa.getOid());
				if (value != null) {
					IncomingReportMessage.AttributeData data = epa.transform(value);
					if (data != null) {
						attributes.add(data);
					}
				}
			}
		}
		return attributes;
	}

	public void setIncomingMessageConsumer(IncomingMessageConsumer incomingMessageConsumer) {
		this.incomingMessageConsumer = incomingMessageConsumer;
	}

	public void setContextLookup(ReportingComponentContextLookup contextLookup) {
		this.contextLookup = contextLookup;
	}
}
