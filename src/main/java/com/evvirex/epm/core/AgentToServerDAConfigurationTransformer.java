/*
 * Turns an AgentConfiguration into a ServerDAConfiguration stamped with the given version.
 * transform first copies every mobile endpoint attribute, then walks the monitors and keeps only
 * those accepted by the subclass's isMonitorSupported. Each kept monitor gets its activities. Each
 * activity gets its ADL XML, the package name parsed from that XML, its monitored attributes and
 * its contextual attributes, and only then is it added to the monitor. monitorConfigurationService
 * is stored for subclasses, and nothing here reads it.
 */
package com.evvirex.epm.core;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTransformer;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class AgentToServerDAConfigurationTransformer implements AgentConfigurationTransformer<ServerDAConfiguration> {
    private static Logger LOG = LoggerFactory.getLogger(AgentToServerDAConfigurationTransformer.class);
    protected final MonitorConfigurationService monitorConfigurationService;

    public AgentToServerDAConfigurationTransformer(final MonitorConfigurationService monitorConfigurationService) {
        this.monitorConfigurationService = monitorConfigurationService;
    }

    @Override
    public ServerDAConfiguration transform(final AgentConfiguration agentConfiguration, final int configurationVersion) {
        LOG.trace("Enter transform():: configurationVersion {}", configurationVersion);
        final ServerDAConfiguration serverDAConfiguration = new ServerDAConfiguration(configurationVersion);

        LOG.debug("transform agent configuration mobile EPA");
        transformMobileEPAs(agentConfiguration.getMobileEPAs(), serverDAConfiguration);

        LOG.debug("transform agent configuration monitors");
        transformMonitors(serverDAConfiguration, agentConfiguration.getMonitors());

        LOG.trace("Exit transform()::");
        return serverDAConfiguration;
    }

    private void transformMonitors(final ServerDAConfiguration serverDAConfiguration, final Collection<AgentConfiguration.Monitor> monitors) {
        LOG.trace("Enter transformMonitors()::");

        for (final AgentConfiguration.Monitor monitor : monitors) {
            // An unsupported monitor is dropped silently, and none of its activities are
            // transformed.
            if (isMonitorSupported(monitor)) {

                // The monitor is filled with its activities before addMonitor, so the
                // configuration never holds a monitor that is still being filled.
                final ServerDAConfiguration.Monitor mobileMonitor = new ServerDAConfiguration.Monitor(monitor.getAccountId(), monitor.getId(), monitor.getMonitorType(), monitor.getName());
                transformActivities(mobileMonitor, monitor.getActivities());
                serverDAConfiguration.addMonitor(mobileMonitor);
            }
        }

        LOG.trace("Exit transformMonitors()::");
    }

    private void transformMobileEPAs(final List<AgentConfiguration.MobileEndpointAttribute> mobileEPAs, final ServerDAConfiguration serverDAConfiguration) {
        LOG.trace("Enter transformMobileEPAs()::");
        for (final AgentConfiguration.MobileEndpointAttribute mobileEPA : mobileEPAs) {
            // Only id, name and oid are copied for each attribute, in the list's order.
            serverDAConfiguration.addEndpointAttribute(new ServerDAConfiguration.EndpointAttribute(mobileEPA.getId(), mobileEPA.getName(),mobileEPA.getOid()));
        }
        LOG.trace("Exit transformMobileEPAs()::");
    }

    private void transformActivities(final ServerDAConfiguration.Monitor mobileMonitor, final Collection<AgentConfiguration.Activity> activities) {
        LOG.trace("Enter transformActivities()::");
        for (final AgentConfiguration.Activity activity : activities) {
            final ServerDAConfiguration.Activity mobileActivity = new ServerDAConfiguration.Activity(activity.getId(), activity.getName());
            final AgentConfiguration.ActivityConfiguration configuration = activity.getConfiguration();
            // configuration may be null here; transformActivityADL handles that case.
            transformActivityADL(mobileActivity, configuration);

            LOG.debug("transforming activity.getAttributes()");
            transformActivityMonitoredAttributes(mobileActivity, activity.getAttributes());

            LOG.debug("transforming activity.getContextuals()");
            transformActivityContextualAttributes(mobileActivity, activity.getContextuals());

            mobileMonitor.addActivity(mobileActivity);
        }
        LOG.trace("Exit transformActivities()::");
    }

    private void transformActivityADL(final ServerDAConfiguration.Activity mobileActivity, final AgentConfiguration.ActivityConfiguration configuration) {
        // instanceof is false for null, so a null configuration leaves the ADL unset and skips
        // package parsing. Any non-null ActivityConfiguration passes.
        if (configuration instanceof AgentConfiguration.ActivityConfiguration) {
            LOG.debug("AgentConfiguration.XmlFileTransactionConfiguration exist");
            final String adl = configuration.getXmlFile();
            mobileActivity.setAdl(adl);
            mobileActivity.setPackageName(parseActivityMobilePackageName(adl));
        }
        // StringUtils.isEmpty treats null and "" alike. Either case only logs a warning, and the
        // activity is still added.
        if (StringUtils.isEmpty(mobileActivity.getAdl())) {
            LOG.warn("ADL for activity {} is empty ", mobileActivity.getId());
        }
    }

    /**
     * Reads the value attribute of the ActivityConfiguration/Activity/PackageName element: for
     * <ActivityConfiguration><Activity><PackageName value="p"/></Activity></ActivityConfiguration>
     * it returns "p". Any failure while parsing or navigating, such as bad XML or a missing
     * element or attribute, is logged together with the full ADL, and the method returns null.
     */
    private String parseActivityMobilePackageName(final String adl) {
        LOG.trace("Enter parseActivityMobilePackageName()::");
        String packageName = null;
        try {
            final Document document = XMLUtil.stringToDom(adl);
            packageName = XPathHelper.evaluateNode("ActivityConfiguration/Activity/PackageName", document).getAttributes().getNamedItem("value").getNodeValue();
        } catch (final Exception e) {
            LOG.error("failed to parse mobile package name from adl -" + adl, e);
        }
        LOG.trace("Exit parseActivityMobilePackageName():: {}", packageName);
        return packageName;
    }

    private void transformActivityContextualAttributes(final ServerDAConfiguration.Activity mobileActivity, final Collection<AgentConfiguration.Contextual> contextuals) {
        LOG.trace("Enter transformActivityContextualAttributes()::");
        for (final AgentConfiguration.Contextual contextual : contextuals) {
            // Only the contextual's attribute type is carried into the server configuration.
            mobileActivity.addContextualMonitor(new ServerDAConfiguration.ContextualAttribute(contextual.getAttributeType()));
        }
        LOG.trace("Exit transformActivityContextualAttributes()::");
    }

    private void transformActivityMonitoredAttributes(final ServerDAConfiguration.Activity mobileActivity, final Collection<AgentConfiguration.Attribute> attributes) {
        LOG.trace("Enter transformActivityMonitoredAttributes()::");
        for (final AgentConfiguration.Attribute attribute : attributes) {
            LOG.debug("transforming attribute {}", attribute);
            // Looks up the Monitored type by the name of the agent attribute type, so the two type
            // sets are linked by name. A failing lookup is not caught and aborts the whole
            // transform.
            mobileActivity.addMonitoredAttrbitue(new ServerDAConfiguration.MonitoredAttribute(attribute.getId(), AttributeTypes.Monitored.valueOf(attribute.getAttributeType().getName())));
        }
        LOG.trace("Exit transformActivityMonitoredAttributes()::");
    }

    /**
     * Subclass filter that decides which monitors reach the server configuration.
     */
    protected abstract boolean isMonitorSupported(AgentConfiguration.Monitor monitor);

}
