/*
 * Assembles a Windows agent configuration DOM by filling a template element from the repository
 * getter in place, then returns that same root. The steps run in a fixed order. Application types,
 * local resources and monitors are placed under DataAcquisition first.
 * AgentConfigurationParameters are then overwritten by a device-type template, operational
 * parameters, explicit XPath overrides and hook override actions, so each later step wins over the
 * earlier ones. Unused ApplicationType and Handler elements are pruned last, because usage is read
 * from the monitors and attributes written by the earlier steps.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.agent.configuration.EpOverrideConfigurationParam;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.builders.hookoverride.HookOverrideAction;
import com.evvirex.epm.ct.builders.hookoverride.HookOverrideActionFactory;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentConfigurationBuilder {
    private static Logger LOG = LoggerFactory.getLogger(AgentConfigurationBuilder.class);

    /**
     * Collaborators set once at construction and used on every call. Each one produces DOM
     * fragments or actions that this class attaches to, or applies on, the template root.
     */
    private MonitorBuilder monitorBuilder;
    private ApplicationTypeBuilder applicationTypeBuilder;
    private LocalResourcesBuilder localResourcesBuilder;
    private HookOverrideActionFactory hookOverrideActionFactory;

    public AgentConfigurationBuilder(MonitorBuilder monitorBuilder, ApplicationTypeBuilder applicationTypeBuilder, LocalResourcesBuilder localResourcesBuilder, HookOverrideActionFactory hookOverrideActionFactory) {
        this.monitorBuilder = monitorBuilder;
        this.applicationTypeBuilder = applicationTypeBuilder;
        this.localResourcesBuilder = localResourcesBuilder;
        this.hookOverrideActionFactory = hookOverrideActionFactory;
    }

    /**
     * Exceptions from the builders, XPath evaluation or hook actions propagate unchanged. Only
     * failures during the final cleanup are wrapped in ParserException.
     */
    public Element buildAgentConfiguration(AgentConfiguration agentConfiguration, AgentRepositoryDataGetter agentRepositoryDataGetter, WindowsEpConfigParams windowsEpConfigParams) throws Exception {
        LOG.trace("Enter buildAgentConfiguration()::");

        // retrieving template
        Element root = agentRepositoryDataGetter.getAgentConfigurationElement();
        // Fetched before LocalResources is replaced, because the replacement below needs
        // DataAcquisition as the parent of the template element.
        Element dataAcquisitionElement = getDataAcquisitionElement(root);

        /*
         *  ApplicationTypes tag creation
         */
        Element applicationTypesTemplate = AgentConfigurationBuilderHelper.getApplicationTypesElement(root);
        // Application types are grouped from the monitors and attached under the template's
        // ApplicationTypes element before any monitor node is built.
        buildApplicationTypesNode(agentConfiguration, agentRepositoryDataGetter, applicationTypesTemplate);

        /*
         *  Local resources creation
         */
        Element localResourcesTemplate = getLocalResourcesTemplate(root);
        // The built node is not yet in the tree; the next call swaps it in where the
        // LocalResources template element was.
        Element localResourcesNode = buildLocalResourcesNode(agentConfiguration, agentRepositoryDataGetter, localResourcesTemplate);

        XmlConnector.replaceChild(dataAcquisitionElement, localResourcesNode, localResourcesTemplate);

        /*
         * Monitor creation
         */
        buildMonitorsNode(agentConfiguration, agentRepositoryDataGetter, root);

        // Runs before the explicit overrides, so a per-parameter override can still replace a
        // value set by the device-type template or by operational parameters.
        buildAgentConfigurationParameters(agentRepositoryDataGetter, windowsEpConfigParams, root);

        // applying explicit configuration overrides
        List<EpOverrideConfigurationParam> overrideConfigurationParams = windowsEpConfigParams.getOverrideConfigurationParams();
        overrideAgentConfigurationParameters(windowsEpConfigParams.getAgentVersion(), overrideConfigurationParams, root);

        // create and apply hook overrides
        Collection<HookOverrideAction> hookOverrideActions = hookOverrideActionFactory.buildHookOverrideActions(windowsEpConfigParams.getAgentVersion(), windowsEpConfigParams.getEpHookConfigurationOverrides());
        // Hook actions run against the fully parameterised tree. An empty collection from the
        // factory leaves the tree unchanged.
        for (HookOverrideAction hookOverrideAction : hookOverrideActions) {
            LOG.info("applyHookOverride [{}]", hookOverrideAction);
            hookOverrideAction.applyHookOverride(root);
        }

        // removing unused elements from the configuration
        cleanupConfiguration(root);

        LOG.trace("Exit buildAgentConfiguration()::");

        // The returned element is the same template root fetched at the start, now modified.
        return root;
    }


    /**
     * Overrides AgentConfigurationParameters with the device type template, if there is one,
     * and with the operational parameters supported by the agent version.
     */


    private void buildAgentConfigurationParameters(AgentRepositoryDataGetter agentRepositoryDataGetter, WindowsEpConfigParams windowsEpConfigParams, Element root) throws Exception {
        // override agent configuration parameters according to the device type template
        Element agentConfigParametersTemplate = agentRepositoryDataGetter.getAgentConfigParametersTemplate(windowsEpConfigParams.getDeviceType());
        // A null template means there are no device-type specific values, and only operational
        // parameters are applied.
        if (agentConfigParametersTemplate != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("updating configuration for device type [{}] with override agent configuration param template\n[{}]", windowsEpConfigParams.getDeviceType(), XMLUtil.toString(agentConfigParametersTemplate));
            }
            overrideAgentConfigurationParameterFromTemplate(root, agentConfigParametersTemplate);
        }

        // override agent configuration parameters according to operational configuration
        Map<EpOperationalParam, Object> agentConfigurationMap = windowsEpConfigParams.getOperationalParams();
        // Entries absent from the map are skipped inside updateOperationParameters, so a partial
        // map changes only the parameters it names.
        updateOperationParameters(windowsEpConfigParams.getAgentVersion(), agentConfigurationMap, root);
    }


    /**
     * Merges the given template into the AgentConfigurationParameters element.
     */


    private void overrideAgentConfigurationParameterFromTemplate(Element root, Element overridingTemplate) throws Exception {
        // The path is absolute, so the lookup starts at the document root. A document without this
        // element is rejected rather than left unmerged.
        Node node = XPathHelper.evaluateNode("/AgentConfiguration/AgentConfigurationParameters", root);
        if (node == null) {
            throw new IllegalStateException("Configuration with missing AgentConfigurationParameters element");
        }

        XMLUtil.merge(node, overridingTemplate);
    }


    /**
     * Applies each override that the agent version supports to every element its XPath matches;
     * unsupported overrides are skipped silently. The case is chosen by the override's path and
     * name. An EventClassBlacklist path replaces the node only in an accepted position. A
     * UXCommandLineFilter path replaces the node with the parsed XML value. Anything else writes
     * the value as an attribute or as text. For example, name "enabled" with value true sets
     * enabled="true" on each matching element.
     */
    private void overrideAgentConfigurationParameters(KnownNames.AGENT_VERSION agentVersion, List<EpOverrideConfigurationParam> overrideConfigurationParams, Element root) throws Exception {
        for (EpOverrideConfigurationParam overrideConfigurationParam : overrideConfigurationParams) {

            if (overrideConfigurationParam.isSupportedByAgentVersion(agentVersion)) {
                NodeList nodeList = XPathHelper.evaluateNodeList(overrideConfigurationParam.getXpath(), root);
                // An XPath with no match is logged and skipped, so an override for a section
                // absent from this template is not an error.
                if (nodeList == null || nodeList.getLength() == 0) {
                    LOG.info("Override AgentConfigParam: element for '{}','{}' not found in configuration , override param will be ignored.", overrideConfigurationParam.getXpath(), overrideConfigurationParam.getName());
                    continue;
                }
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element n = (Element) nodeList.item(i);
                    // The blacklist test comes first, so a path containing both UX segments is
                    // handled as a blacklist.
                    if (overrideConfigurationParam.getPath().contains("UX monitoring/EventClassBlacklist"))
                        overrideUXEventClassBlackList(overrideConfigurationParam, n);
                    else if (overrideConfigurationParam.getPath().contains("UX monitoring/UXCommandLineFilter"))
                        overrideChildSection(overrideConfigurationParam, n);
                    else {
                        // String concatenation turns any value into text; a null value becomes
                        // "null".
                        String newValue = "" + overrideConfigurationParam.getValue();
                        // An empty or null name means the value is the element's text. It is
                        // written into the first child node, which the element must have.
                        if (StringUtils.isEmpty(overrideConfigurationParam.getName())) {
                            // Parameters with no name attribute are defined by their value within a node
                            n.getFirstChild().setNodeValue(newValue);
                        } else {
                            n.setAttribute(overrideConfigurationParam.getName(), newValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * The blacklist section is replaced only where shouldOverrideUxAdvancedConfigurationNode
     * accepts its position; elsewhere the template's own list stays.
     */
    private void overrideUXEventClassBlackList(EpOverrideConfigurationParam overrideConfigurationParam, Element uxAdvancedConfigurationNode) throws Exception {
        if (shouldOverrideUxAdvancedConfigurationNode(uxAdvancedConfigurationNode))
            overrideChildSection(overrideConfigurationParam, uxAdvancedConfigurationNode);
    }

    /**
     * The override value must be a String holding an XML fragment; the element is replaced in its
     * parent by the fragment's root. An empty or null value leaves the element as it is.
     */
    private void overrideChildSection(EpOverrideConfigurationParam overrideConfigurationParam, Element uxAdvancedConfigurationNode) throws Exception {
        String newValue = (String) overrideConfigurationParam.getValue();
        if (!StringUtils.isEmpty(newValue)) {
            // getBytes() encodes with the platform default charset before parsing.
            Element overrideTemplateXML = XMLUtil.byteArray2xml(newValue.getBytes());
            Node parentNode = uxAdvancedConfigurationNode.getParentNode();
            XMLUtil.replaceChild(parentNode, overrideTemplateXML, uxAdvancedConfigurationNode);
        }
    }

    /**
     * Accepts only when the node's grandparent is a ProcessName element that has a Name child
     * whose value attribute is literally ".*". XPath equality compares strings here; it is not a
     * regular-expression match. Any exception, such as a missing grandparent, is logged at debug
     * level and counts as false.
     */
    private boolean shouldOverrideUxAdvancedConfigurationNode(Element uxAdvancedConfigurationNode) {
        try {
            Node processNameNode = uxAdvancedConfigurationNode.getParentNode().getParentNode();
            if (!processNameNode.getNodeName().equals("ProcessName")) {
                return false;
            }
            return XPathHelper.evaluateNode("Name[@value='.*']", processNameNode)!=null;
        } catch (Exception e) {
            LOG.debug("got error while trying to evaluate uxAdvancedConfigurationNode: {}", e.getMessage());
            return false;
        }
    }

    private Element getDataAcquisitionElement(Element root) {
        return (Element) XPathHelper.evaluateNode("/AgentConfiguration/DataAcquisition", root);
    }


    /**
     * Each monitor node is built with access to the DataAcquisition element and attached under
     * Applications, following getMonitors() iteration order.
     */
    private void buildMonitorsNode(AgentConfiguration agentConfiguration, AgentRepositoryDataGetter agentRepositoryDataGetter, Element root) throws Exception {
        Element applicationsElement = getMonitorsElement(root);
        for (AgentConfiguration.Monitor monitor : agentConfiguration.getMonitors()) {
            XmlConnector.connect(applicationsElement, monitorBuilder.buildNode(monitor, agentRepositoryDataGetter, this.getDataAcquisitionElement(root)));
        }

    }

    private Element getMonitorsElement(Element root) {
        return (Element) XPathHelper.evaluateNode("/AgentConfiguration/DataAcquisition/Applications", root);
    }

    /**
     * A parameter is applied only when its key is in the map and the agent version supports it.
     * Each lookup assumes the target element exists in the template.
     */
    private void updateOperationParameters(KnownNames.AGENT_VERSION agentVersion, Map<EpOperationalParam, Object> agentConfigurationMap, Element root) throws XPathExpressionException {
        final String XPATH_AGENT_CONFIG_PARAMS = "/AgentConfiguration/AgentConfigurationParameters";

        // Agent Mode
        if (EpOperationalParam.AGENT_STATE.isSupportedByAgentVersion(agentVersion) && agentConfigurationMap.containsKey(EpOperationalParam.AGENT_STATE)) {
            Element agentModeElement = (Element) XPathHelper.evaluateNode(XPATH_AGENT_CONFIG_PARAMS + "/AgentMode", root);
            AgentState agentState = (AgentState) agentConfigurationMap.get(EpOperationalParam.AGENT_STATE);
            // Writes the Windows agent value of the state's configuration mode, converted with
            // String.valueOf, into the AgentMode value attribute.
            agentModeElement.setAttribute("value", String.valueOf(agentState.getAgentConfigurationMode().getWindowsAgentConfigValue()));
        }

        if (EpOperationalParam.AGENT_LOG_LEVEL.isSupportedByAgentVersion(agentVersion) && agentConfigurationMap.containsKey(EpOperationalParam.AGENT_LOG_LEVEL)) {
            AgentLogLevel agentForceLoggingLevel = (AgentLogLevel) agentConfigurationMap.get(EpOperationalParam.AGENT_LOG_LEVEL);
            // Default leaves the template's logger levels untouched. Any other level overwrites
            // the value of every root logger level element under each Logging configuration.
            if (!agentForceLoggingLevel.equals(AgentLogLevel.Default)) {
                NodeList nodeList = XPathHelper.evaluateNodeList(XPATH_AGENT_CONFIG_PARAMS + "/Logging/*/Configuration/*//root/level", root);
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element node = (Element) nodeList.item(i);
                    node.setAttribute("value", agentForceLoggingLevel.getAgentForceLogLevelName());
                }
            }
            // Trace and Debug also set ForceLoggingLevel, so Debug updates both the logger levels
            // and the force element. Other non-Default levels update only the logger levels.
            if (AgentLogLevel.Trace.equals(agentForceLoggingLevel) || AgentLogLevel.Debug.equals(agentForceLoggingLevel)) {
                Element agentForceLoggingLevelElement = (Element) XPathHelper.evaluateNode(XPATH_AGENT_CONFIG_PARAMS + "/ForceLoggingLevel", root);
                agentForceLoggingLevelElement.setAttribute("value", agentForceLoggingLevel.getAgentForceLogLevelName());
            }

        }
    }

    /**
     * Builds only from the configuration's local resources. The caller then swaps the result in
     * place of the template element.
     */
    private Element buildLocalResourcesNode(AgentConfiguration agentConfiguration, AgentRepositoryDataGetter agentRepositoryDataGetter, Element localResourcesTemplate) throws XPathExpressionException, ParserException {
        return localResourcesBuilder.buildNode(agentConfiguration.getLocalResources(), agentRepositoryDataGetter);
    }

    private Element getLocalResourcesTemplate(Element root) {
        return (Element) XPathHelper.evaluateNode("/AgentConfiguration/DataAcquisition/LocalResources", root);
    }

    private void buildApplicationTypesNode(AgentConfiguration agentConfiguration, AgentRepositoryDataGetter agentRepositoryDataGetter, Element applicationTypesTemplate) throws XPathExpressionException, ParserException, ConfigurationTranslationException {

        Map<ApplicationType, List<AgentConfiguration.Monitor>> monitorsByApplicationTypes = getMonitorsByApplicationType(agentConfiguration.getMonitors());
        for (Map.Entry<ApplicationType, List<AgentConfiguration.Monitor>> appTypeEntry : monitorsByApplicationTypes.entrySet()) {
            ApplicationType applicationType = appTypeEntry.getKey();
            List<AgentConfiguration.Monitor> monitors = appTypeEntry.getValue();
            Element applicationTypeNodeElement = applicationTypeBuilder.buildNode(applicationType, monitors, agentRepositoryDataGetter);
            XmlConnector.connect(applicationTypesTemplate, applicationTypeNodeElement);
        }
    }

    /**
     * Groups monitors by application type. LazyMap creates an empty LinkedList the first time a
     * type is looked up, so the loop needs no existence check. The TreeMap keeps keys in
     * ApplicationType's natural order, which fixes the order in which type nodes are built. For
     * monitors m1:A, m2:B, m3:A the result is A→[m1, m3], B→[m2].
     */
    private Map<ApplicationType, List<AgentConfiguration.Monitor>> getMonitorsByApplicationType(Collection<AgentConfiguration.Monitor> monitors) {
        Map<ApplicationType, List<AgentConfiguration.Monitor>> monitorsByApplicationTypes = LazyMap.decorate(new TreeMap(), FactoryUtils
                .instantiateFactory(LinkedList.class));
        for (AgentConfiguration.Monitor monitor : monitors) {
            monitorsByApplicationTypes.get(monitor.getApplicationType()).add(monitor);
        }
        return monitorsByApplicationTypes;
    }

    /**
     * Prunes the finished tree in three passes. ApplicationType elements whose name no monitor's
     * Configuration/Type value mentions are removed. Parameters and Threading children are
     * stripped from application types. Handler elements that nothing refers to are removed. Any
     * exception is rethrown as ParserException.
     */
    private void cleanupConfiguration(Element root) throws ParserException {

        LOG.trace("Enter cleanupConfiguration()::");

        try {
            Element applicationTypesElement = AgentConfigurationBuilderHelper.getApplicationTypesElement(root);

            // cleaning unused application types
            NodeList applicationTypeElements = XPathHelper.evaluateNodeList("ApplicationType", applicationTypesElement);

            // Usage is read from the monitor nodes built earlier, so this must run after
            // buildMonitorsNode.
            Set<String> usedAppTypes = getUsedApplicationTypes(root);

            for (int i = 0; i < applicationTypeElements.getLength(); i++) {

                String appTypeName = AgentConfigurationBuilderHelper.getNameAttributeValue(applicationTypeElements.item(i));

                if (!usedAppTypes.contains(appTypeName)) {

                    LOG.debug("Cleaning AppType {} since is not used in the configuration", appTypeName);
                    applicationTypesElement.removeChild(applicationTypeElements.item(i));
                }
            }


            // cleaning unused elements from application types
            for (int i = 0; i < applicationTypeElements.getLength(); i++) {

                Node applicationTypeElement = applicationTypeElements.item(i);
                cleanApplicationTypeNode(applicationTypeElement);

            }

            // Handlers are pruned last, against references collected from the tree as it stands
            // after application type cleanup.
            cleanHandlers(root);

        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    /**
     * Reads the value attribute of each Type under Application/Configuration in Applications. A
     * Type without value ends in NullPointerException, which cleanupConfiguration wraps.
     */
    private Set<String> getUsedApplicationTypes(Element root) {
        Element monitorsNode = getMonitorsElement(root);
        NodeList usedAppTypesElements = XPathHelper.evaluateNodeList("Application/Configuration/Type", monitorsNode);

        Set<String> usedAppTypes = new HashSet<>();
        for (int i = 0; i < usedAppTypesElements.getLength(); i++) {
            usedAppTypes.add(usedAppTypesElements.item(i).getAttributes().getNamedItem("value").getNodeValue());
        }
        return usedAppTypes;
    }

    /**
     * Removes the Parameters and Threading sections from one application type. An absent section
     * is simply skipped.
     */
    private void cleanApplicationTypeNode(Node applicationTypeElement) {
        String applicationTypeName = XMLUtil.getAttributeValue(applicationTypeElement, "name");
        LOG.debug("cleanApplicationTypeNode [{}] from unnecessary data", applicationTypeName);

        // cleaning parameters section
        Element parameters =  (Element) XPathHelper.evaluateNode("Parameters", applicationTypeElement);
        if (parameters != null) {
            LOG.debug("removing parameters section from application types element");
            applicationTypeElement.removeChild(parameters);
        }


        // cleaning thread section
        Element threading = (Element) XPathHelper.evaluateNode("Threading", applicationTypeElement);
        if (threading != null) {
            LOG.debug("removing Threading Node from application types element");
            applicationTypeElement.removeChild(threading);
        }
    }

    /**
     * A Handler is kept only if its alias is in the set from getUsedHandlers. Every Handler must
     * carry an alias attribute.
     */
    private void cleanHandlers(Element root) throws XPathExpressionException {

        Element dataAcquisitionElement = this.getDataAcquisitionElement(root);

        LOG.trace("Enter cleanHandlers()::");

        Set<String> usedHandlers = getUsedHandlers(dataAcquisitionElement);

        Element handlersElement = (Element) XPathHelper.evaluateNode("Handlers", dataAcquisitionElement);
        NodeList handlersElements = XPathHelper.evaluateNodeList("Handlers/Handler", dataAcquisitionElement);

        for (int i = 0; i < handlersElements.getLength(); i++) {

            String handlerName = handlersElements.item(i).getAttributes().getNamedItem("alias").getNodeValue();

            if (!usedHandlers.contains(handlerName)) {
                LOG.debug("cleaning  handler {} since it is not used", handlerName);
                handlersElement.removeChild(handlersElements.item(i));
            }
        }
        LOG.trace("Exit cleanHandlers()::");
    }

    /**
     * Handler names come from three sources: every handlerName attribute, each Deployer's
     * deployerHandlerName attribute, and the value of each Deployer's Dispatcher child.
     */
    private Set<String> getUsedHandlers(Element dataAcquisitionElement) throws XPathExpressionException {

        Set<String> usedHandlers = new HashSet<>();

        // A path starting with // is evaluated from the document root, so handlerName attributes
        // anywhere in the document count, not only those under DataAcquisition.
        NodeList usedHandlersElements = XPathHelper.evaluateNodeList("//*[@handlerName]", dataAcquisitionElement);
        for (int i = 0; i < usedHandlersElements.getLength(); i++) {
            usedHandlers.add(usedHandlersElements.item(i).getAttributes().getNamedItem("handlerName").getNodeValue());
        }

        // deployer handlers and their dispatchers are used as well
        NodeList usedDeployersElements = XPathHelper.evaluateNodeList("Deployers/Deployer", dataAcquisitionElement);
        for (int i = 0; i < usedDeployersElements.getLength(); i++) {
            usedHandlers.add(usedDeployersElements.item(i).getAttributes().getNamedItem("deployerHandlerName").getNodeValue());

            // Each Deployer is expected to have a Dispatcher child with a value attribute; a
            // missing one ends in an exception.
            Element dispatcherElement = (Element) XPathHelper.evaluateNode("Dispatcher", usedDeployersElements.item(i));
            usedHandlers.add(dispatcherElement.getAttributes().getNamedItem("value").getNodeValue());
        }
        return usedHandlers;
    }

}
