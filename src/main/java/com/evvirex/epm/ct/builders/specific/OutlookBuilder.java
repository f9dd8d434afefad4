/*
 * Checks that an Outlook activity name is one of the names defined by OutlookActivityDef and turns
 * it into a Pattern element carrying that name. It also builds a HandlerConfiguration element by
 * copying the element children of the repository's Handler node for the monitor. Failures of
 * either step surface as ParserException.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.messages.epmservices.OutlookActivityDef;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OutlookBuilder extends GeneralSpecificBuilder {
	private static Logger LOG = LoggerFactory.getLogger(OutlookBuilder.class);

	/**
	 * Builds the Pattern element for one activity; the domain configuration is only logged and
	 * plays no part in the result.
	 */
	@Override
	public Element  buildPattern(AgentConfiguration.ActivityConfiguration domainConfiguration, AgentConfiguration.Activity activity) throws ParserException, ParserConfigurationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Started creating pattern for domainId configuration " + (domainConfiguration != null ? domainConfiguration.toString() : null));
		}

		// Linear, case-sensitive scan of every OutlookActivityDef; the name is legal only if it
		// equals some getActivityName() exactly.
		boolean isLegal = false;
		for (OutlookActivityDef activityDef : OutlookActivityDef.values()) {
	        if (activity.name.equals(activityDef.getActivityName())) {
	            isLegal = true;
	            break;
	        }
	    }

	    if (!isLegal) {
	    	LOG.error("Outlook activity type was not a legal value.");
	        throw new ParserException("Outlook activity  type was not a legal value. Received value: " + activity.name);
	    }

		String pattern = activity.name;

		// The pattern value is the activity name unchanged, so an activity named like one of the
		// defs yields a Pattern element whose value attribute is that same name.
		Element patternElement = NodeFactory.getInstance().createNode("Pattern");
		patternElement.setAttribute("value", pattern);
		return patternElement;
	}

    @Override
    public Element buildApplicationAnalyzerHandlerNode(String handlerName, AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		try {
			XPath xPath = XMLUtil.createXpath();
			Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");

			Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor, "OutlookAnalyzer");
			// The absolute path "/Handler" is resolved from the document that owns info, so that
			// document's root must be a Handler element; otherwise handlerNode is null and the
			// loop below fails.
			Element handlerNode = (Element) xPath.evaluate("/Handler", info, XPathConstants.NODE);
			// Only Element children are connected; text, whitespace and comment nodes under
			// Handler are skipped.
			for (Node currChild = handlerNode.getFirstChild() ; currChild != null ; currChild = currChild.getNextSibling()) {
				if (currChild instanceof Element) {
					XmlConnector.connect(configurationNode, (Element) currChild);
				}
			}

			return configurationNode;
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}
}
