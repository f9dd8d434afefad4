/*
 * Builds Profiler settings from the monitors' process names and host lists. The handler builder
 * takes the repository's Handler/HandlerConfiguration element and appends a ProcessName element,
 * or returns null when the monitor has no process. The deployer builder groups all Profiler
 * monitors by process name, merges their host lists and adds one AllowedHosts element per process
 * under the DeploymentConditions node, with the hosts joined into a regex alternation. Deployer
 * errors from XPath or node creation are logged, not thrown.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ProfilerBuilder extends GeneralSpecificBuilder {
	private static Logger LOG = LoggerFactory.getLogger(ProfilerBuilder.class);

	/**
	 * The repository is queried before the process check, so that call happens even when null is
	 * returned; a monitor whose configuration is not a ProfilerMonitorConfiguration fails the cast
	 * and ends in ParserException.
	 */
	@Override
	public Element buildApplicationAnalyzerHandlerNode(String handlerName, AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException {
		try {
			Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor, "ProfilerAnalyzer");

			AgentConfiguration.ProfilerMonitorConfiguration profilerDomainConfiguration = (AgentConfiguration.ProfilerMonitorConfiguration) monitor.getMonitorConfiguration();
			String process = profilerDomainConfiguration.getProcess();
			if(process == null || process.length() == 0){
				return null;
			}


			// The element returned is the repository's own HandlerConfiguration node, extended in
			// place, not a fresh copy.
			Element configurationNode = (Element) XPathHelper.evaluateNode("/Handler/HandlerConfiguration", info);

			Element processElement = NodeFactory.getInstance().createNode("ProcessName");
			processElement.setAttribute("value", process);
			XmlConnector.connect(configurationNode, processElement);

			LOG.trace("Exit buildApplicationAnalyzerHandlerNode()::");
			return configurationNode;
		}
		catch (Exception e) {
			throw new ParserException(e);
		}
	}

	@Override
	public void buildDeployers(Element applicationTypeNode, List<AgentConfiguration.Monitor> monitors, AgentRepositoryDataGetter agentRepositoryDataGetter) {
		XPath xPath = XMLUtil.createXpath();

		ArrayList<AgentConfiguration.Monitor> profilerMonitorList = new ArrayList<AgentConfiguration.Monitor>();
		for (AgentConfiguration.Monitor monitor : monitors) {
			// Monitors are picked by application type alone; a monitor with a null type would
			// throw here.
			if(monitor.getApplicationType().equals(ApplicationType.Profiler)){
				profilerMonitorList.add(monitor);
			}
		}

		if(profilerMonitorList.size() > 0){
			try {

				Element deploymentConditionsElement  = (Element)xPath.evaluate("/ApplicationType/Deployers/DeployerInfo/DeploymentConfiguration/DeploymentConditions",
						applicationTypeNode, XPathConstants.NODE);
				// When the template has no DeploymentConditions node, no AllowedHosts elements are
				// added and nothing is logged.
				if (deploymentConditionsElement != null){
					// Monitors missing either a host list or a process name are skipped, so they
					// add no entry.
					Hashtable<String, ArrayList<String>> processConfig = new Hashtable<String, ArrayList<String>>();
					for (AgentConfiguration.Monitor app : profilerMonitorList) {
						AgentConfiguration.ProfilerMonitorConfiguration config = (AgentConfiguration.ProfilerMonitorConfiguration) app.getMonitorConfiguration();
						if(config.getHostNamesList() == null ||
								config.getHostNamesList().length == 0 ||
								config.getProcess() == null ||
								config.getProcess().length() == 0){
							continue;
						}
						ArrayList<String> allowedHosts = new ArrayList<String>();
						Collections.addAll(allowedHosts, config.getHostNamesList());
						// For a process seen before, the new monitor's hosts come first, then the
						// earlier ones, with duplicates kept: hosts [h1] then [h2, h1] for the
						// same process give [h2, h1, h1].
						if(processConfig.containsKey(config.getProcess())){
							for (String host : processConfig.get(config.getProcess())) {
								allowedHosts.add(host);
							}
						}
						processConfig.put(config.getProcess(), allowedHosts);
					}

					// Hashtable iteration order does not follow monitor order, so the order of the
					// AllowedHosts elements is not fixed.
					for (String key : processConfig.keySet()) {
						Element allowedHosts =  NodeFactory.getInstance().createNode("AllowedHosts");
						allowedHosts.setAttribute("processName", key);

						// Each host is wrapped in parentheses and joined with "|" inside an outer
						// pair: hosts [a, b] give "((a)|(b))". Host names are inserted as given,
						// so any regex characters in them keep their regex meaning.
						StringBuilder hostNamesBuff = new StringBuilder();
						hostNamesBuff.append("(");
						String[] hostNames = processConfig.get(key).toArray(new String[0]);
						for (int i = 0; i < hostNames.length; i++) {
							hostNamesBuff.append("(").append(hostNames[i]).append(")");
							if(i < hostNames.length-1){
								hostNamesBuff.append("|");
							}
						}
						hostNamesBuff.append(")");
						allowedHosts.setAttribute("hostRegex", hostNamesBuff.toString());

						XmlConnector.connect(deploymentConditionsElement, allowedHosts);
					}
				}
			} catch (XPathExpressionException e) {
				LOG.error("failed to buildDeploymentConditions", e);
			} catch (ParserConfigurationException e) {
				LOG.error("failed to buildDeploymentConditions", e);
			}
		}
	}
}
