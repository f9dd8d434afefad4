/*
 * Turns an AgentConfiguration into a VDIConfiguration that holds a data-collection (DC) part and a
 * DA part. transform first converts the endpoint attributes and the VDI monitors, then hands the
 * same two lists to both parts, and the DC part also gets one fixed host-reference attribute.
 * Monitors are walked down to activities and then to attributes, and each attribute becomes one
 * VDIMonitoredAttribute whose counter path comes from two XML sources: the activity's XML file
 * gives the entity type and group key, and the attribute's config node gives counter name and
 * aggregation. Errors are contained per monitor and per activity, so one bad entry drops only that
 * entry and not the whole configuration.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTransformer;
import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;
import com.evvirex.vdi.vcenter.dc.counters.AggregationCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class AgentToVDIConfigurationTransformer implements AgentConfigurationTransformer<VDIConfiguration> {
    private static Logger LOG = LoggerFactory.getLogger(AgentToVDIConfigurationTransformer.class);

    @Override
    public VDIConfiguration transform(AgentConfiguration agentConfiguration, int configurationVersion) {
        LOG.info("Enter transform():: Configuration[{}] , Version[{}] ", agentConfiguration, configurationVersion);
        VDIConfiguration vdiConfiguration = new VDIConfiguration(configurationVersion);

        // Failures in endpoint attribute conversion are not caught here, so they escape transform,
        // unlike monitor failures, which are logged and skipped.
        List<VDIConfiguration.VDIEndpointAttribute> vdiEndpointAttributes = transformVdiEndpointAttributes(agentConfiguration.getVdiEPAs());
        List<VDIMonitoredAttribute> vdiMonitoredAttributes = transformMonitors(agentConfiguration.getMonitors());

        // Both parts receive the same list objects, so a later change to either list is seen by
        // the DC part and by the DA part.
        DCConfiguration dcConfiguration = createDCConfiguration(vdiEndpointAttributes);
        dcConfiguration.setMonitoredAttributes(vdiMonitoredAttributes);
        vdiConfiguration.setDcConfiguration(dcConfiguration);

        DAConfiguration daConfiguration = createDAConfiguration(vdiEndpointAttributes);
        daConfiguration.setMonitoredAttributes(vdiMonitoredAttributes);
        vdiConfiguration.setDaConfiguration(daConfiguration);

        return vdiConfiguration;
    }

    private List<VDIMonitoredAttribute> transformMonitors(Collection<AgentConfiguration.Monitor> monitors) {
        LOG.trace("Enter transformMonitors():: {}", monitors);
        List<VDIMonitoredAttribute> vdiMonitoredAttributes = new ArrayList<>();
        // Non-VDI monitors are skipped without a log entry; a VDI monitor that throws is logged
        // and left out, while the monitors before and after it still come through.
        for (AgentConfiguration.Monitor monitor : monitors) {
            if (isVdiMonitor(monitor)) {
                try {
                    vdiMonitoredAttributes.addAll(transformMonitor(monitor));
                } catch (Exception e) {
                    LOG.error("skipping monitor since i failed to transform it [" + monitor + "]", e);
                }
            }
        }
        LOG.trace("Exit transformMonitors():: {}", vdiMonitoredAttributes);
        return vdiMonitoredAttributes;
    }

    private List<VDIMonitoredAttribute> transformMonitor(AgentConfiguration.Monitor monitor) {
        LOG.trace("Enter transformMonitor():: {}", monitor);
        List<VDIMonitoredAttribute> vdiMonitoredAttributes = new ArrayList<>();
        // Each activity has its own try block, so one failing activity drops only its own
        // attributes and its sibling activities stay.
        for (AgentConfiguration.Activity activity : monitor.getActivities()) {
            try {
                vdiMonitoredAttributes.addAll(transformActivity(monitor, activity));
            } catch (Exception e) {
                LOG.error("skipping activity since i failed to transform it  [" + activity + "]", e);
            }
        }
        LOG.trace("Exit transformMonitor():: {}", vdiMonitoredAttributes);
        return vdiMonitoredAttributes;
    }

    private List<VDIMonitoredAttribute> transformActivity(AgentConfiguration.Monitor monitor, AgentConfiguration.Activity activity) throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter transformActivity():: activityId[{}]", activity.getId());
        }
        List<VDIMonitoredAttribute> vdiMonitoredAttributes = new ArrayList<>();

        // Null when the activity has no contextuals; otherwise the id taken from the first one.
        Integer contextualId = getActivityContextualId(activity.getContextuals());

        AgentConfiguration.ActivityConfiguration activityConfiguration = activity.getConfiguration();
        // The activity XML is parsed once and then shared by all its attributes; if it fails to
        // parse, the exception ends this method and the whole activity is skipped.
        CountersGroupMetadata groupMetadata = extractCountersGroupMetadata(activityConfiguration.getXmlFile());

        for (AgentConfiguration.Attribute attribute : activity.getAttributes()) {
            // Parse failures come back here as null, so the getCounterName call below then throws,
            // and transformMonitor drops the whole activity, not just this attribute.
            CounterMetadata counterInfo = extractMonitoredAttributeCounterInfo(attribute.getConfigNode());

            // The counter path is group key, counter name and aggregation joined by dots: group
            // "cpu", counter "usage", aggregation "average" give "cpu.usage.average".
            VDIMonitoredAttribute vdiMonitoredAttribute = new VDIMonitoredAttribute(
                    monitor.getMonitorType().getApplicationTypeId(),
                    monitor.getId(),
                    activity.getId(),
                    attribute.getId(),
                    contextualId,
                    groupMetadata.getEntityType(),
                    groupMetadata.getCountersGroup() + "." + counterInfo.getCounterName() + "." +
                            counterInfo.getAggregation(),
                    counterInfo.getOverrideAggregation());

            vdiMonitoredAttributes.add(vdiMonitoredAttribute);
        }
        LOG.trace("Exit transformActivity():: {}", vdiMonitoredAttributes);
        return vdiMonitoredAttributes;
    }

    private CounterMetadata extractMonitoredAttributeCounterInfo(String configNode) {
        LOG.trace("Enter extractMonitoredAttributeCounterInfo():: {}", configNode);
        CounterMetadata counterInfo = null;
        try {
            Document document = XMLUtil.stringToDom(configNode);
            // getAttribute on a DOM element returns an empty string for a missing attribute, so a
            // missing counter or aggregation leaves an empty part in the dotted path instead of
            // failing.
            String counterName = document.getDocumentElement().getAttribute("counter");
            String counterAggregationValue = document.getDocumentElement().getAttribute("aggregation");
            String overrideAggregationValue = document.getDocumentElement().getAttribute("overrideAggregation");
            // A blank override gives null; a name that is not an AggregationCalculator constant
            // makes valueOf throw, which the catch below turns into a null result.
            AggregationCalculator overrideAggregation = StringUtils.isNotBlank(overrideAggregationValue) ? AggregationCalculator.valueOf(overrideAggregationValue)
                    : null;
            counterInfo = new CounterMetadata(counterName, counterAggregationValue, overrideAggregation);
        } catch (Exception e) {
            LOG.error("failed to parse counter info from configNode [" + configNode + "]", e);
        }
        LOG.trace("Exit extractMonitoredAttributeCounterInfo():: {}", counterInfo);
        return counterInfo;
    }

    private CountersGroupMetadata extractCountersGroupMetadata(String adl) throws Exception {
        Document document = XMLUtil.stringToDom(adl);
        // Both values come from the value attribute of the EntityType and GroupKey elements under
        // ActivityConfiguration/Activity; VDIEntityType.valueOf needs an exact constant name or it
        // throws.
        String entityTypeValue = XPathHelper.evaluateNode("ActivityConfiguration/Activity/EntityType", document).
                getAttributes().getNamedItem("value").getNodeValue();

        String groupKeyValue = XPathHelper.evaluateNode("ActivityConfiguration/Activity/GroupKey", document).
                getAttributes().getNamedItem("value").getNodeValue();
        return new CountersGroupMetadata(VDIEntityType.valueOf(entityTypeValue), groupKeyValue);
    }

    private Integer getActivityContextualId(Collection<AgentConfiguration.Contextual> contextuals ) {
        Integer ctxId = null;
        // Only the first contextual the iterator returns is used, and any further ones are
        // ignored.
        if (contextuals != null && contextuals.size() > 0) {
            ctxId = contextuals.iterator().next().getAttributeType().getID();
        }

        return ctxId;
    }

    private boolean isVdiMonitor(AgentConfiguration.Monitor monitor) {
        return monitor.getMonitorType().isVdiMonitor();
    }

    private DAConfiguration createDAConfiguration(List<VDIConfiguration.VDIEndpointAttribute> vdiEndpointAttributes) {
        DAConfiguration daConfiguration = new DAConfiguration();
        daConfiguration.setEndpointAttributes(vdiEndpointAttributes);

        return daConfiguration;
    }

    private DCConfiguration createDCConfiguration(List<VDIConfiguration.VDIEndpointAttribute> vdiEndpointAttributes) {
        LOG.trace("Enter createDCConfiguration():: {}", vdiEndpointAttributes);
        DCConfiguration dcConfiguration = new DCConfiguration();
        // Configured attributes go in first and the fixed entry comes after them; it reads a
        // VirtualMachine's runtime.host through the MORValue extractor under
        // StaticConfig.HOST_UUID.
        dcConfiguration.addEndpointAttributes(vdiEndpointAttributes);
        // hard-coded attribute holding the VM's host reference
        dcConfiguration.addEndpointAttribute(new VDIConfiguration.VDIEndpointAttribute(StaticConfig.HOST_UUID, VDIEntityType.VirtualMachine, "runtime.host", "MORValue"));
        LOG.trace("Exit createDCConfiguration():: {}", vdiEndpointAttributes);
        return dcConfiguration;
    }

    private List<VDIConfiguration.VDIEndpointAttribute> transformVdiEndpointAttributes(List<AgentConfiguration.VDIEndpointAttribute> endpointAttributes) {
        List<VDIConfiguration.VDIEndpointAttribute> vdiEndpointAttributes = new ArrayList<>();
        // Output gets one entry per VDI config, not per EPA: an EPA with two configs adds two
        // attributes that share the same EPA id.
        for (AgentConfiguration.VDIEndpointAttribute epa : endpointAttributes) {
            LOG.debug("transforming vdi epa {}", epa);
            for (AgentConfiguration.EpaVdiConfig epaVdiConfig : epa.getVdiConfigurations()) {
                vdiEndpointAttributes.add(createVDIEndpointAttribute(epa.getId(), epaVdiConfig));
            }
        }
        return vdiEndpointAttributes;
    }

    private VDIConfiguration.VDIEndpointAttribute createVDIEndpointAttribute(int epaId, AgentConfiguration.EpaVdiConfig epaVdiConfig) {
        LOG.trace("Enter createVDIEndpointAttribute():: epaID {} , {}", epaId, epaVdiConfig);

        VDIConfiguration.VDIEndpointAttribute vdiEPA = new VDIConfiguration.VDIEndpointAttribute(epaId,
                epaVdiConfig.getVdiEntityType(),
                epaVdiConfig.getVdiAttributeName(),
                epaVdiConfig.getValueExtractor(),
                epaVdiConfig.getExtractionParameters(),
                epaVdiConfig.getCopyToVdiEntityType(),
                epaVdiConfig.getCopyToEpaId());

        LOG.trace("Exit createVDIEndpointAttribute():: {}", vdiEPA);
        return vdiEPA;
    }

    /**
     * Holds the entity type and group key read from one activity's XML; the group key is the first
     * part of each counter path.
     */
    class CountersGroupMetadata {
        private VDIEntityType entityType;

        private String countersGroup;

        CountersGroupMetadata(VDIEntityType entityType, String countersGroup) {
            this.entityType = entityType;
            this.countersGroup = countersGroup;
        }

        public VDIEntityType getEntityType() {
            return entityType;
        }

        public String getCountersGroup() {
            return countersGroup;
        }
    }

    /**
     * Holds the values read from one attribute's config node; overrideAggregation is null when the
     * node left it blank.
     */
    class CounterMetadata {
        private String counterName;

        private String aggregation;

        private AggregationCalculator overrideAggregation;

        CounterMetadata(String counterName, String aggregation, AggregationCalculator overrideAggregation) {
            this.counterName = counterName;
            this.aggregation = aggregation;
            this.overrideAggregation = overrideAggregation;
        }

        public String getCounterName() {
            return counterName;
        }

        public String getAggregation() {
            return aggregation;
        }

        public AggregationCalculator getOverrideAggregation() {
            return overrideAggregation;
        }

        @Override
        public String toString() {
            return "CounterMetadata{" +
                    "counterName='" + counterName + '\'' +
                    ", aggregation='" + aggregation + '\'' +
                    ", overrideAggregation=" + overrideAggregation +
                    '}';
        }
    }

}
