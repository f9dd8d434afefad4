/*
 * Builds a HandlerConfiguration element listing sampling snippets for a set of local resources,
 * taken from the LocalResourcesAnalyzer handler info in the agent repository. For each resource,
 * every /Handler/ResourceSnippets/ResourceName whose value attribute equals the resource name
 * contributes its ResourceToSample children. The snippets are collected by their name attribute
 * and placed under one ResourcesToSample element attached to the configuration. XPath and parser
 * configuration failures are rethrown as ParserException.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration.LocalResource;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocalResourcesAnalyzerBuilder {

	private static Logger LOG = LoggerFactory.getLogger(LocalResourcesAnalyzerBuilder.class);

	public Element buildNode(Collection<LocalResource> localResources, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {
		XPath xPath = XMLUtil.createXpath();
		Element info = agentRepositoryDataGetter.getLocalResourceHandlerConfigurationInfo("LocalResourcesAnalyzer");
		try {
			// build nodes for HandlerConfiguration
			Element configurationElement = NodeFactory.getInstance().createNode("HandlerConfiguration");
			Element resourcesToSampleElement = NodeFactory.getInstance().createNode("ResourcesToSample");
			// Keyed by the snippet's name attribute, so a snippet name found more than once, from
			// one resource or several, appears once, as the last one found. HashMap iteration
			// means output order is not input order, and an empty resource collection gives an
			// empty ResourcesToSample.
			Map<String, Element> resourceToSampleElements = new HashMap<String, Element>();
			for (LocalResource localResource : localResources) {
				NodeList resourceNames = (NodeList) xPath.evaluate("/Handler/ResourceSnippets/ResourceName", info, XPathConstants.NODESET);
				for (int i = 0; i < resourceNames.getLength(); ++i) {
					Element resourceNameElement = (Element) resourceNames.item(i);
					if (resourceNameElement.getAttribute("value").equals(localResource.getName())) {
						NodeList snippetList = (NodeList) xPath.evaluate("ResourceToSample", resourceNameElement, XPathConstants.NODESET);
						for (int j = 0; j < snippetList.getLength(); ++j) {
							Element snippetElement = (Element) snippetList.item(j);
							resourceToSampleElements.put(snippetElement.getAttribute("name"), snippetElement);
						}
					}
				}
			}
			for (Element snippetElement : resourceToSampleElements.values()) {
				XmlConnector.connect(resourcesToSampleElement, snippetElement);
			}
			XmlConnector.connect(configurationElement, resourcesToSampleElement);

			return configurationElement;
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		} catch (XPathExpressionException e) {
			throw new ParserException(e);
		}
	}

}
