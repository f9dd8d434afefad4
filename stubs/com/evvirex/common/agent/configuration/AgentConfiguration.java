/*
 * Stand-in for the platform's agent configuration: the monitors (applications) with their activities and
 * attributes, the local resources and the endpoint attributes of one configuration version (written from
 * its callers). Plain serializable beans; getters hand out the live lists and setters keep the list
 * they are given.
 */
package com.evvirex.common.agent.configuration;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.common.monitors.AttributeType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.vdi.VDIEntityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AgentConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int agentConfigurationVersion;
    private Collection<Monitor> monitors = new ArrayList<>();
    private List<LocalResource> localResources = new ArrayList<>();
    private List<MobileEndpointAttribute> mobileEPAs = new ArrayList<>();
    private List<VDIEndpointAttribute> vdiEPAs = new ArrayList<>();

    public AgentConfiguration(int agentConfigurationVersion) {
        this.agentConfigurationVersion = agentConfigurationVersion;
    }

    public int getAgentConfigurationVersion() {
        return agentConfigurationVersion;
    }

    public Collection<Monitor> getMonitors() {
        return monitors;
    }

    public void setMonitors(Collection<Monitor> monitors) {
        this.monitors = monitors;
    }

    public void addMonitor(Monitor monitor) {
        monitors.add(monitor);
    }

    /**
     * @return the monitor with that id, or null
     */
    public Monitor getMonitor(int monitorId) {
        for (Monitor monitor : monitors) {
            if (monitor.id == monitorId) {
                return monitor;
            }
        }
        return null;
    }

    public List<LocalResource> getLocalResources() {
        return localResources;
    }

    public void setLocalResources(List<LocalResource> localResources) {
        this.localResources = localResources;
    }

    public List<MobileEndpointAttribute> getMobileEPAs() {
        return mobileEPAs;
    }

    public List<VDIEndpointAttribute> getVdiEPAs() {
        return vdiEPAs;
    }

    @Override
    public String toString() {
        return "AgentConfiguration[version=" + agentConfigurationVersion + ", monitors=" + monitors.size() + "]";
    }

    /**
     * A configured monitor ("application"): its type, its activities and the attributes, contextuals and
     * statics measured for the whole monitor.
     */
    public static class Monitor implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;
        public String name;
        public MonitorConfiguration monitorConfiguration;
        private int accountId;
        private MonitorType monitorType;
        private List<Activity> activities = new ArrayList<>();
        private List<Attribute> attributes = new ArrayList<>();
        private List<Contextual> contextuals = new ArrayList<>();
        private List<DynamicLocalResource> statics = new ArrayList<>();

        public Monitor(int id, int accountId, String name, MonitorType monitorType) {
            this(id, accountId, name, monitorType, null);
        }

        public Monitor(int id, int accountId, String name, MonitorType monitorType, MonitorConfiguration monitorConfiguration) {
            this.id = id;
            this.accountId = accountId;
            this.name = name;
            this.monitorType = monitorType;
            this.monitorConfiguration = monitorConfiguration;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAccountId() {
            return accountId;
        }

        public MonitorType getMonitorType() {
            return monitorType;
        }

        public ApplicationType getApplicationType() {
            return monitorType.getApplicationType();
        }

        public MonitorConfiguration getMonitorConfiguration() {
            return monitorConfiguration;
        }

        public void setMonitorConfiguration(MonitorConfiguration monitorConfiguration) {
            this.monitorConfiguration = monitorConfiguration;
        }

        public List<Activity> getActivities() {
            return activities;
        }

        public void setActivities(List<Activity> activities) {
            this.activities = activities;
        }

        public void addActivity(Activity activity) {
            activities.add(activity);
        }

        public List<Attribute> getAttributes() {
            return attributes;
        }

        public void setAttributes(List<Attribute> attributes) {
            this.attributes = attributes;
        }

        public List<Contextual> getContextuals() {
            return contextuals;
        }

        public void setContextuals(List<Contextual> contextuals) {
            this.contextuals = contextuals;
        }

        public List<DynamicLocalResource> getStatics() {
            return statics;
        }

        public void setStatics(List<DynamicLocalResource> statics) {
            this.statics = statics;
        }

        /**
         * @return the id of the monitor's general activity (the one measuring the monitor as a whole), or
         * null when it has none
         */
        public Integer getGeneralActivityId() {
            for (Activity activity : activities) {
                if (activity.general) {
                    return activity.id;
                }
            }
            return null;
        }
    }

    /**
     * An activity (or transaction) of a monitor. A null configuration makes it a transaction.
     */
    public static class Activity implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;
        public String name;
        public boolean general;
        private ActivityConfiguration configuration;
        private Monitor monitor;
        private List<Attribute> attributes = new ArrayList<>();
        private List<Contextual> contextuals = new ArrayList<>();
        private List<DynamicLocalResource> statics = new ArrayList<>();

        public Activity(int id, String name, ActivityConfiguration configuration, Monitor monitor) {
            this.id = id;
            this.name = name;
            this.configuration = configuration;
            this.monitor = monitor;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isGeneral() {
            return general;
        }

        public ActivityConfiguration getConfiguration() {
            return configuration;
        }

        public Monitor getMonitor() {
            return monitor;
        }

        public List<Attribute> getAttributes() {
            return attributes;
        }

        public void setAttributes(List<Attribute> attributes) {
            this.attributes = attributes;
        }

        public List<Contextual> getContextuals() {
            return contextuals;
        }

        public void setContextuals(List<Contextual> contextuals) {
            this.contextuals = contextuals;
        }

        public List<DynamicLocalResource> getStatics() {
            return statics;
        }

        public void setStatics(List<DynamicLocalResource> statics) {
            this.statics = statics;
        }

        /**
         * @return "monitor name/activity name"
         */
        public String getActivityPrettyPathName() {
            return (monitor == null ? "" : monitor.name) + "/" + name;
        }
    }

    /**
     * The activity definition XML (ADL) of an activity.
     */
    public static class ActivityConfiguration implements Serializable {
        private static final long serialVersionUID = 1L;

        private String xmlFile;

        public ActivityConfiguration(String xmlFile) {
            this.xmlFile = xmlFile;
        }

        public String getXmlFile() {
            return xmlFile;
        }
    }

    /**
     * An activity definition that names the processes it is about (launch activities).
     */
    public static class ProcessRelatedActivityConfiguration extends ActivityConfiguration {
        private static final long serialVersionUID = 1L;

        private Collection<String> processNames;

        public ProcessRelatedActivityConfiguration(String xmlFile, Collection<String> processNames) {
            super(xmlFile);
            this.processNames = processNames;
        }

        public Collection<String> getProcessNames() {
            return processNames;
        }
    }

    /**
     * A monitored attribute: its id (the measurement id the agent reports), its type, an optional name
     * (config) and an optional configuration XML (configNode).
     */
    public static class Attribute implements Serializable {
        private static final long serialVersionUID = 1L;

        public int id;
        public AttributeType attributeType;
        public String config;
        public String configNode;

        public int getId() {
            return id;
        }

        public AttributeType getAttributeType() {
            return attributeType;
        }

        public String getConfig() {
            return config;
        }

        public String getConfigNode() {
            return configNode;
        }

        @Override
        public String toString() {
            return "Attribute[id=" + id + ", type=" + attributeType + ", config=" + config + "]";
        }
    }

    /**
     * A contextual attribute: its type, an optional name (config) and an optional configuration XML
     * (configNode).
     */
    public static class Contextual implements Serializable {
        private static final long serialVersionUID = 1L;

        public AttributeTypes.Contextual attributeType;
        public String config;
        public String configNode;

        public Contextual(AttributeTypes.Contextual attributeType, String config) {
            this.attributeType = attributeType;
            this.config = config;
        }

        public AttributeTypes.Contextual getAttributeType() {
            return attributeType;
        }

        public String getConfig() {
            return config;
        }

        public String getConfigNode() {
            return configNode;
        }

        @Override
        public String toString() {
            return "Contextual[type=" + attributeType + ", config=" + config + "]";
        }
    }

    /**
     * A static (per monitor) attribute taken from a local resource: its attribute id and its name.
     */
    public static class DynamicLocalResource implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String config;

        public int getId() {
            return id;
        }

        public String getConfig() {
            return config;
        }
    }

    /**
     * A resource of the endpoint (CPU, memory...) sampled by the agent.
     */
    public static class LocalResource implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;

        public LocalResource(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * An endpoint attribute reported by mobile and Mac data collectors: its id, name and the OID it is read
     * from.
     */
    public static class MobileEndpointAttribute implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String name;
        private String oid;

        public MobileEndpointAttribute(int id, String name, String oid) {
            this.id = id;
            this.name = name;
            this.oid = oid;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getOid() {
            return oid;
        }
    }

    /**
     * An endpoint attribute collected from vCenter, with the ways it is read.
     */
    public static class VDIEndpointAttribute implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private List<EpaVdiConfig> vdiConfigurations;

        public VDIEndpointAttribute(int id, List<EpaVdiConfig> vdiConfigurations) {
            this.id = id;
            this.vdiConfigurations = vdiConfigurations;
        }

        public int getId() {
            return id;
        }

        public List<EpaVdiConfig> getVdiConfigurations() {
            return vdiConfigurations;
        }
    }

    /**
     * One way of reading a VDI endpoint attribute: the vSphere entity and property, the value extractor
     * with its parameters, and optionally the entity and attribute the value is copied to.
     */
    public static class EpaVdiConfig implements Serializable {
        private static final long serialVersionUID = 1L;

        private VDIEntityType vdiEntityType;
        private String vdiAttributeName;
        private String valueExtractor;
        private String extractionParameters;
        private VDIEntityType copyToVdiEntityType;
        private Integer copyToEpaId;

        public EpaVdiConfig(VDIEntityType vdiEntityType, String vdiAttributeName, String valueExtractor,
                            String extractionParameters, VDIEntityType copyToVdiEntityType, Integer copyToEpaId) {
            this.vdiEntityType = vdiEntityType;
            this.vdiAttributeName = vdiAttributeName;
            this.valueExtractor = valueExtractor;
            this.extractionParameters = extractionParameters;
            this.copyToVdiEntityType = copyToVdiEntityType;
            this.copyToEpaId = copyToEpaId;
        }

        public VDIEntityType getVdiEntityType() {
            return vdiEntityType;
        }

        public String getVdiAttributeName() {
            return vdiAttributeName;
        }

        public String getValueExtractor() {
            return valueExtractor;
        }

        public String getExtractionParameters() {
            return extractionParameters;
        }

        public VDIEntityType getCopyToVdiEntityType() {
            return copyToVdiEntityType;
        }

        public Integer getCopyToEpaId() {
            return copyToEpaId;
        }
    }

    /**
     * The type-specific configuration of a monitor.
     */
    public abstract static class MonitorConfiguration implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Which HTTP traffic an HTTP monitor covers.
     */
    public static class HTTPMonitorConfiguration extends MonitorConfiguration {
        private static final long serialVersionUID = 1L;

        public boolean matchSecure;
        public boolean matchUnsecure;
        public String[] hostnameSuffixes;
        public IPAddressRange[] ipAddressRanges;
        public PortRange[] portRanges;
        public String[] pathPrefixes;

        public HTTPMonitorConfiguration(boolean matchSecure, boolean matchUnsecure, String[] hostnameSuffixes,
                                        IPAddressRange[] ipAddressRanges, PortRange[] portRanges, String[] pathPrefixes) {
            this.matchSecure = matchSecure;
            this.matchUnsecure = matchUnsecure;
            this.hostnameSuffixes = hostnameSuffixes;
            this.ipAddressRanges = ipAddressRanges;
            this.portRanges = portRanges;
            this.pathPrefixes = pathPrefixes;
        }

        @Override
        public String toString() {
            return "HTTPMonitorConfiguration[matchSecure=" + matchSecure + ", matchUnsecure=" + matchUnsecure
                    + ", hostnameSuffixes=" + Arrays.toString(hostnameSuffixes)
                    + ", ipAddressRanges=" + Arrays.toString(ipAddressRanges)
                    + ", portRanges=" + Arrays.toString(portRanges)
                    + ", pathPrefixes=" + Arrays.toString(pathPrefixes) + "]";
        }
    }

    public static class IPAddressRange implements Serializable {
        private static final long serialVersionUID = 1L;

        public String from;
        public String to;

        public IPAddressRange(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return from + "-" + to;
        }
    }

    public static class PortRange implements Serializable {
        private static final long serialVersionUID = 1L;

        public int from;
        public int to;

        public PortRange(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PortRange)) {
                return false;
            }
            PortRange other = (PortRange) o;
            return from == other.from && to == other.to;
        }

        @Override
        public int hashCode() {
            return 31 * from + to;
        }

        @Override
        public String toString() {
            return from + "-" + to;
        }
    }

    /**
     * The host names a DNS monitor leaves out.
     */
    public static class DNSMonitorConfiguration extends MonitorConfiguration {
        private static final long serialVersionUID = 1L;

        public String[] hostnames;
    }

    /**
     * The process a profiler monitor profiles and the hosts it is deployed on.
     */
    public static class ProfilerMonitorConfiguration extends MonitorConfiguration {
        private static final long serialVersionUID = 1L;

        private String process;
        private String[] hostNamesList;

        public String getProcess() {
            return process;
        }

        public String[] getHostNamesList() {
            return hostNamesList;
        }
    }

    /**
     * The page templates (regular expressions) a web page monitoring monitor watches.
     */
    public static class WebPageMonitoringMonitorConfiguration extends MonitorConfiguration {
        private static final long serialVersionUID = 1L;

        private Collection<String> pageTemplates;

        public Collection<String> getPageTemplates() {
            return pageTemplates;
        }
    }

    /**
     * A plugin-run monitor (WMI, generic plugin, script runner): the plugin, how often it runs and its
     * parameters. A null reporting frequency, invoke-when-not-reporting or threading keeps the defaults.
     */
    public static class PluginMonitorConfiguration extends MonitorConfiguration {
        private static final long serialVersionUID = 1L;

        private String pluginAlias;
        private String pluginDll;
        private int frequency;
        private Integer reportingFrequency;
        private Boolean invokeWhenNotReporting;
        private PluginThreadingConfiguration threadingConfiguration;
        private List<PluginParameter> parameters;

        public String getPluginAlias() {
            return pluginAlias;
        }

        public String getPluginDll() {
            return pluginDll;
        }

        public int getFrequency() {
            return frequency;
        }

        public Integer getReportingFrequency() {
            return reportingFrequency;
        }

        public Boolean isInvokeWhenNotReporting() {
            return invokeWhenNotReporting;
        }

        public PluginThreadingConfiguration getThreadingConfiguration() {
            return threadingConfiguration;
        }

        public List<PluginParameter> getParameters() {
            return parameters;
        }
    }

    public static class PluginThreadingConfiguration implements Serializable {
        private static final long serialVersionUID = 1L;

        private boolean useUniqueThread;
        private int executionTimeout;

        public boolean isUseUniqueThread() {
            return useUniqueThread;
        }

        public int getExecutionTimeout() {
            return executionTimeout;
        }
    }

    public static class PluginParameter implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
