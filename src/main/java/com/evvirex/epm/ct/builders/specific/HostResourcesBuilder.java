package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration.Activity;
import com.evvirex.common.agent.configuration.AgentConfiguration.ActivityConfiguration;
import com.evvirex.common.agent.configuration.AgentConfiguration.Monitor;
import com.evvirex.common.messages.epmservices.HostResourcesActivityDef;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builder for the host resources monitors.
 *
 */
public class HostResourcesBuilder extends GeneralSpecificBuilder {

	private static Logger LOG = LoggerFactory.getLogger(HostResourcesBuilder.class);
	
	/**
	 * Creates the Pattern node of the host resources monitors.
	 * 
	 * @param domainConfiguration - The DOMAIN object
	 * @param activity - The ACTIVITY object
	 * @return The created Pattern node.
	 * @throws ParserException
	 * @throws ParserConfigurationException 
	 */
	@Override
	public Element buildPattern(ActivityConfiguration domainConfiguration, Activity activity) throws ParserException,	ParserConfigurationException {
        // domainConfiguration is only logged here and may be null.
        if (LOG.isDebugEnabled()) {
        	LOG.debug("Started creating pattern for domainId configuration " + (domainConfiguration != null ? domainConfiguration.toString() : null));
        }
        
		boolean isLegal = false;
		// The activity name must equal one of the HostResourcesActivityDef activity names exactly,
		// including case. A null name throws NullPointerException.
		for (HostResourcesActivityDef actDef: HostResourcesActivityDef.values()) {
			if (activity.name.equals(actDef.getActivityName())) {
				isLegal = true;
				break;
			}
		}
		if (!isLegal) {
			LOG.error("Host Resources activity type was not a legal value.");
			throw new ParserException("Host Resources activity  type was not a legal value. Received value: " + activity.name);
		}
		// The pattern value is the activity name itself, for example an activity named X gives
		// Pattern value X.
		String pattern = activity.name;
		
		Element patternElement = NodeFactory.getInstance().createNode("Pattern");
		patternElement.setAttribute("value", pattern);
		
		return patternElement;
	}	
	

    /**
     * Creates the handlerConfiguration node for the analyzer of the monitor
     * Copies the child elements of the HostResourcesAnalyzer handler configuration from the repository.
     * 
     * @param handlerName 
   * @param monitor
     * @param agentRepositoryDataGetter
     * 
     * @return The created HandlerConfiguration node.
     * 
   * @throws ParserException
   * @throws ConfigurationTranslationException 
     */
    @Override
    public Element buildApplicationAnalyzerHandlerNode(String handlerName, Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
    	try {
    		Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
    		Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor, "HostResourcesAnalyzer");
    		// The repository document must have a Handler root element. Otherwise the null result
    		// fails below and is wrapped as ParserException.
    		Element handlerNode = (Element) XPathHelper.evaluateNode("/Handler", info);
    		for(Node currChild = handlerNode.getFirstChild(); currChild != null; currChild = currChild.getNextSibling()) {
    			// Only element children are copied. Text and comment nodes between them are
    			// skipped.
    			if (currChild instanceof Element) {
    				XmlConnector.connect(configurationNode, (Element)currChild);
    			}
    		}
    		return configurationNode;
    	}
    	catch (Exception e) {
    		throw new ParserException(e);
    	}
    }
}
