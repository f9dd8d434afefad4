/*
 * Carries the page templates of WebPageMonitoring monitors into two places. The deployer builder
 * gathers the distinct templates of all such monitors and adds a FilterRegex element for each one
 * under every hook-option Configuration node. The handler builder, only for the handler name
 * WebPageMonitoringAnalyzer, takes the repository's Config element, appends a PageTemplates
 * element with one Page per template of that monitor and wraps it in a new HandlerConfiguration.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebPageMonitoringBuilder extends GeneralSpecificBuilder {
	private static Logger LOG = LoggerFactory.getLogger(WebPageMonitoringBuilder.class);

	@Override
	public void buildDeployers(Element applicationTypeNode, List<AgentConfiguration.Monitor> monitors, AgentRepositoryDataGetter agentRepositoryDataGetter) {
		// A HashSet drops templates repeated across monitors, and its iteration order is
		// unspecified, so FilterRegex elements come out in no fixed order.
		Set<String> wpmRegexExpressions = new HashSet<String>();

		for (AgentConfiguration.Monitor monitor : monitors) {
			if (monitor.getApplicationType().equals(ApplicationType.WebPageMonitoring)) {
				AgentConfiguration.WebPageMonitoringMonitorConfiguration monitorConfiguration = (AgentConfiguration.WebPageMonitoringMonitorConfiguration) monitor.getMonitorConfiguration();

				if (monitorConfiguration.getPageTemplates() != null) {
					wpmRegexExpressions.addAll(monitorConfiguration.getPageTemplates());
				}
			}
		}

		// Without any templates the application type node is left untouched.
		if (wpmRegexExpressions.size() > 0) {
			try {
				// Every matching Configuration node receives the full set: two Configuration nodes
				// and three templates give six FilterRegex elements.
				NodeList configurationNodes = XPathHelper
						.evaluateNodeList("/ApplicationType/Deployers/DeployerInfo/DeploymentConfiguration/HookOptions/ProcessName/OptionData/Configuration",
								applicationTypeNode);
				for (int i = 0; i < configurationNodes.getLength(); i++) {
					addFilterRegexNodes((Element) configurationNodes.item(i), wpmRegexExpressions);
				}
			} catch (ParserConfigurationException e) {
				LOG.error("Failed to build deployers node", e);
			}
		}
	}

	/**
	 * Adds one FilterRegex element per string, with the string as its value attribute.
	 */
	private void addFilterRegexNodes(Element configurationNode, Set<String> wpmRegexExpressions) throws ParserConfigurationException {
		for (String regex : wpmRegexExpressions) {
			Element optionDataNode = NodeFactory.getInstance().createNode("FilterRegex");

			optionDataNode.setAttribute("value", regex);

			XmlConnector.connect(configurationNode, optionDataNode);
		}

	}

	/**
	 * Any other handler name yields null; a null name throws and, like every other failure here,
	 * is rethrown as ParserException.
	 */
	@Override
	public Element buildApplicationAnalyzerHandlerNode(String handlerName, AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		Element ret = null;

		try {
			if (handlerName.equals("WebPageMonitoringAnalyzer")) {
				ret = buildWebPageMonitoringAnalyzerHandlerNode(monitor, agentRepositoryDataGetter);
			}

			return ret;
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	private Element buildWebPageMonitoringAnalyzerHandlerNode(AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws Exception {
		AgentConfiguration.WebPageMonitoringMonitorConfiguration monitorConfiguration = (AgentConfiguration.WebPageMonitoringMonitorConfiguration) monitor.getMonitorConfiguration();

		Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
		Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor, "WebPageMonitoringAnalyzer");
		// The relative path "Config" looks for a Config child of the repository element itself.
		Element configNode = (Element) XPathHelper.evaluateNode("Config", info);
		Element pageTemplatesElement = NodeFactory.getInstance().createNode("PageTemplates");
		Collection<String> pageTemplates = monitorConfiguration.getPageTemplates();
		// A monitor with null templates still gets an empty PageTemplates element.
		if (pageTemplates != null) {
			for (String pageTemplate : pageTemplates) {
				Element pageTemplateElement = NodeFactory.getInstance().createNode("Page");
				pageTemplateElement.setTextContent(pageTemplate);
				XmlConnector.connect(pageTemplatesElement, pageTemplateElement);
			}
		}

		// PageTemplates is placed inside Config first, and Config then goes under the new
		// HandlerConfiguration.
		XmlConnector.connect(configNode, pageTemplatesElement);
		XmlConnector.connect(configurationNode, configNode);
		return configurationNode;
	}
}
