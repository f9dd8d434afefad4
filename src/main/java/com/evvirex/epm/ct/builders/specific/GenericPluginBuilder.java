/*
 * Builds the XML elements that configure a plugin-driven monitor in the agent configuration,
 * reading every value from the monitor's configuration cast to PluginMonitorConfiguration. The
 * Threading, Frequency, ReportingFrequency and InvokeWhenNotReporting nodes each come from one
 * setting, and the two optional ones are returned as null when no override is set.
 * buildApplicationParametersNode turns the plugin parameters and the common parameters into a
 * Parameters node. It also makes sure the data-acquisition element holds an application type named
 * "GenericPlugin" plus the alias and a handler aliased with the alias plus "TupleGenerator",
 * creating them when absent. The nested attribute builder returns the stored configuration XML for
 * an attribute type, trying contextual entries before plain attributes.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration.Attribute;
import com.evvirex.common.agent.configuration.AgentConfiguration.Contextual;
import com.evvirex.common.agent.configuration.AgentConfiguration.Monitor;
import com.evvirex.common.agent.configuration.AgentConfiguration.PluginMonitorConfiguration;
import com.evvirex.common.agent.configuration.AgentConfiguration.PluginParameter;
import com.evvirex.common.agent.configuration.AgentConfiguration.PluginThreadingConfiguration;
import com.evvirex.common.monitors.AttributeType;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.Convertor;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the configuration nodes that are specific to the GenericPlugin monitor They contain:
 * <br/> - Application type (Application name in the XML)
 * <br/> - Frequency (Polling)
 * 
 */

public class GenericPluginBuilder extends GeneralSpecificBuilder {
    
	private static Logger LOG = LoggerFactory.getLogger(GenericPluginBuilder.class);

    // Constants.
	private static final String GenericPluginHandlerTemplate = "\t\t\t<Handler factoryFullyQualifiedName=\"Com.Evvirex.Agent.HandlerFactory.PluginTupleGeneratorFactory\"\n" +
			"                     alias=\"GenericPluginTupleGenerator\" factoryAssembly=\"Com.Evvirex.Agent.HandlerFactory.dll\">\n" +
			"\t\t\t\t<Configuration>\n" +
			"\t\t\t\t\t<PluginDll name=\"GenericPlugin.dll\"/>\n" +
			"\t\t\t\t</Configuration>\n" +
			"\t\t\t</Handler>"; 
	
	/**
	 * Agent version the output targets; getMonitorParameters compares it with VERSION8_0 to decide
	 * whether the Application Crash message parameters are filtered.
	 */
	private KnownNames.AGENT_VERSION agentVersion;

	public GenericPluginBuilder(KnownNames.AGENT_VERSION agentVersion) {
		super();
		this.agentVersion = agentVersion;
	}
	
	/**
	 * A new builder bound to the given monitor is created on each call, so it reads that monitor's
	 * contextuals and attributes at build time.
	 */
	@Override
	public IAttributeConfigurationBuilder getApplicationAttributeConfigurationBuilder(Monitor monitor) {
		return new GenericPluginArtifactConfigurationBuilder(monitor);
	}
	
    @Override
    public Element buildApplicationThreadingNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter, Element defaultThreadingElement) throws ParserException, ParserConfigurationException {
    	// The cast sits outside the try, so a monitor whose configuration is not a
    	// PluginMonitorConfiguration fails with a ClassCastException rather than a
    	// ParserException.
    	PluginMonitorConfiguration pluginConfiguration = (PluginMonitorConfiguration)monitor.getMonitorConfiguration();
    	try {
            PluginThreadingConfiguration threadingConfiguration = pluginConfiguration.getThreadingConfiguration();
    		// Without monitor-level threading settings the caller's default element is handed back
    		// unchanged instead of building a new node.
    		if (threadingConfiguration == null) {
    			LOG.debug("No threading configuration in monitor configuration. Will use default plugin configuration instead.");
    			return defaultThreadingElement;
    		}
    		
    		Element threadingElement = NodeFactory.getInstance().createNode("Threading");
    		// For example, a unique thread with a timeout of 30 yields Threading
    		// useUniqueThread="true" executionTimeout="30".
    		threadingElement.setAttribute("useUniqueThread", Boolean.toString(threadingConfiguration.isUseUniqueThread()));
    		threadingElement.setAttribute("executionTimeout", Integer.toString(threadingConfiguration.getExecutionTimeout()));
    		return threadingElement;
    	}
    	catch (Exception e) {
    		throw new ParserException(e);
    	}
    }
	
    /**
     * Creates the Frequency node for the polling frequency of the monitor
     * 
     * @param monitor
     * @param agentRepositoryDataGetter
     * 
     * @return The created Frequency node.
     * 
     * @throws ParserException
     * @throws ParserConfigurationException 
     */
    @Override
	public Element buildApplicationFrequencyNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ParserConfigurationException {
    	PluginMonitorConfiguration pluginConfiguration = (PluginMonitorConfiguration)monitor.getMonitorConfiguration();
    	try {
            // The frequency is a primitive int, so unlike the reporting frequency this node is
            // always produced; any failure while creating it is wrapped in a ParserException.
            int frequency = pluginConfiguration.getFrequency();
    		Element frequencyElement = NodeFactory.getInstance().createNode("Frequency");
            frequencyElement.setAttribute("value", String.valueOf(frequency));
    						
            return frequencyElement;
    	}
    	catch (Exception e) {
    		throw new ParserException(e);
    	}
	}
    
    /**
     * Creates the Reporting Frequency node only if there was an override value in the monitor configuration.
     */
    @Override
    public Element buildApplicationReportingFrequencyNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ParserConfigurationException {
    	PluginMonitorConfiguration pluginConfiguration = (PluginMonitorConfiguration)monitor.getMonitorConfiguration();
    	Integer reportingFrequency = pluginConfiguration.getReportingFrequency();
    	// Stays null when the configuration carries no reporting-frequency override, and callers
    	// receive that null as the result.
    	Element result = null;;
    	
    	if (reportingFrequency != null) {
    		try {
    			result = NodeFactory.getInstance().createNode("ReportingFrequency");
    			result.setAttribute("value", String.valueOf(reportingFrequency));
    		}
        	catch (Exception e) {
        		throw new ParserException(e);
        	}
    	}
    	
    	return result;
    }

    /**
     * Creates the InvokeWhenNotReporting node only if there was an override value in the monitor configuration.
     */
	@Override
	public Element buildApplicationInvokeWhenNotReporting(Monitor monitor,	AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ParserConfigurationException {
		PluginMonitorConfiguration pluginConfiguration = (PluginMonitorConfiguration)monitor.getMonitorConfiguration();
    	// A null Boolean means no override was configured, so no node is built and null is
    	// returned.
    	Boolean invokeWhenNotReporting = pluginConfiguration.isInvokeWhenNotReporting();
    	Element result = null;;
    	
    	if (invokeWhenNotReporting != null) {
    		try {
    			result = NodeFactory.getInstance().createNode("InvokeWhenNotReporting");
    			result.setAttribute("value", String.valueOf(invokeWhenNotReporting));
    		}
        	catch (Exception e) {
        		throw new ParserException(e);
        	}
    	}
    	
    	return result;
	}

    /**
     * Creates the Parameters node that are specific to the GenericPlugin monitor<br/>
     * Based on the passed plugin parameters and the common application parameters
     * 
     * @param parameters
     * @param commonApplicationParameters
     * @return The created Parameters node.
     * @throws XPathExpressionException 
     */
    protected Element createParametersNode(List<PluginParameter> parameters, NodeList commonApplicationParameters) 
    		throws XPathExpressionException {
		try {
			// Plugin parameters are appended first, in list order, and the common application
			// parameters follow them. A ParserConfigurationException is only logged, so this
			// method can return null.
			Element parametersNode = NodeFactory.getInstance().createNode("Parameters");
			for (PluginParameter parameter : parameters) {
				Element parameterElement = NodeFactory.getInstance().createNode("Parameter");
				parameterElement.setAttribute("name", parameter.getName());
				parameterElement.setAttribute("value", parameter.getValue());
				XmlConnector.connect(parametersNode, parameterElement);
			}
			if (commonApplicationParameters != null) {
				for (int i=0; i<commonApplicationParameters.getLength(); ++i) {
					// Each common parameter node is cast to Element, so the NodeList is expected
					// to hold only elements.
					XmlConnector.connect(parametersNode, (Element)commonApplicationParameters.item(i));
				}
			}
	        LOG.debug("Finished creating Parameters node.");
	        return parametersNode;
        } catch (ParserConfigurationException e) {
	        LOG.error("failed to parseConfiguration",e);
        }
		return null;
    }
	
	/**
	 * Adds a handler and an application type for the plugin to the data-acquisition element. It
	 * reuses a handler that already carries the alias plus "TupleGenerator", and builds one from
	 * the handler template otherwise.
	 */
	private void addPluginToConfiguration(Monitor monitor, String pluginName, String pluginDll, Element dataAquisitionElement) throws XPathExpressionException {
		XPath xPath = XMLUtil.createXpath();
		Element handlersElement = (Element) xPath.evaluate("Handlers", dataAquisitionElement, XPathConstants.NODE);
		Element pluginHandlerElement = null;
		try {
			// A missing match is turned into an XPathExpressionException, so the catch below
			// creates the handler both when the lookup fails and when nothing matches. For alias
			// "Foo", it searches for a Handler with alias "FooTupleGenerator".
			pluginHandlerElement = (Element) xPath.evaluate("Handlers/Handler[@alias='" + pluginName + "TupleGenerator']", dataAquisitionElement, XPathConstants.NODE);
			if (pluginHandlerElement == null) {
				throw new XPathExpressionException("pluginHandlerElement is null");
			}
			LOG.debug("Generic plugin handler " + pluginName + " for monitor " + monitor.id + " already exists");
		}
		catch (XPathExpressionException e) {
			try {
				// If the template cannot be parsed, the error is logged and the method returns
				// early, so no application type is added either.
				pluginHandlerElement = Convertor.string2xml(GenericPluginHandlerTemplate);
			} catch (ParserException e1) {
				LOG.error("failed to parse",e1);
				return;
			}
			pluginHandlerElement.setAttribute("alias", pluginName + "TupleGenerator");
			Element pluginDllElement = (Element) xPath.evaluate("Configuration/PluginDll", pluginHandlerElement, XPathConstants.NODE);
			// The template's PluginDll name is overwritten with the configured dll, and the
			// handler is then attached under Handlers.
			pluginDllElement.setAttribute("name", pluginDll);
			XmlConnector.connect(handlersElement, pluginHandlerElement);
		}
		
		Element applicationTypesElement = (Element) xPath.evaluate("ApplicationTypes", dataAquisitionElement, XPathConstants.NODE);
		// The ApplicationType whose name equals the monitor's application-type enum name serves as
		// the template. If it is absent, the cloneNode call below fails with a
		// NullPointerException.
		Element applicationTypeTemplate = (Element) xPath.evaluate("ApplicationType[@name='" + monitor.getApplicationType().name() + "']", applicationTypesElement, XPathConstants.NODE);
		// A deep clone copies the TupleGenerator child, so it can be renamed without altering the
		// template entry.
		Element applicationTypeElement = (Element)applicationTypeTemplate.cloneNode(true);
		// With alias "Foo" the copy is named "GenericPluginFoo", the same name
		// buildApplicationParametersNode looks up and writes into the type element.
		applicationTypeElement.setAttribute("name", "GenericPlugin" + pluginName);
		Element tupleGeneratorElement = (Element) xPath.evaluate("TupleGenerator", applicationTypeElement, XPathConstants.NODE);
		// Points the new application type at the handler found or created above.
		tupleGeneratorElement.setAttribute("handlerName", pluginName + "TupleGenerator");
		XmlConnector.connect(applicationTypesElement, applicationTypeElement);
	}

    /**
     * Creates the Parameters node that are specific to the GenericPlugin monitor<br/>
     * and adds the plugin application type to the data acquisition configuration if it is missing.
     * 
     * @param monitor
     * @param agentRepositoryDataGetter 
     * @param dataAquisitionElement
     * @param typeElement
     * @param commonApplicationParameters
     * @return The created Parameters node.
     * 
     * @throws ParserException 
     */
    @Override
    public Element buildApplicationParametersNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter, Element dataAquisitionElement, Element typeElement, NodeList commonApplicationParameters) throws ParserException, ParserConfigurationException {
    	PluginMonitorConfiguration pluginConfiguration = (PluginMonitorConfiguration)monitor.getMonitorConfiguration();
    	XPath xPath = XMLUtil.createXpath();
    	try {
    		// Parameters are built before the alias and dll are checked, so a missing alias still
    		// fails, only after that work.
    		List<PluginParameter> parameters = getMonitorParameters(monitor, pluginConfiguration.getParameters());
    		Element parametersNode = createParametersNode(parameters, commonApplicationParameters);
    		String pluginName = pluginConfiguration.getPluginAlias();
    		String pluginDll = pluginConfiguration.getPluginDll();
    		// Both the alias and the dll name must be non-empty, because they form the handler
    		// alias, the application-type name and the PluginDll entry.
    		if (pluginName == null || pluginName.length() == 0 || pluginDll == null || pluginDll.length() == 0) {
    			throw new ParserException("The plugin alias or dll name for monitor " + monitor.id + " is not specified");
    		}
    		try {
    			// As in addPluginToConfiguration, a null match is rethrown so that one catch path
    			// adds the plugin configuration when it is missing.
    			Element pluginAppTypeElement = (Element) xPath.evaluate("ApplicationTypes/ApplicationType[@name='GenericPlugin" + pluginName + "']", dataAquisitionElement, XPathConstants.NODE);
    			if (pluginAppTypeElement == null) {
    				throw new XPathExpressionException("pluginAppTypeElement is null");
    			}
    			LOG.debug("Generic plugin applicaion-type " + pluginName + " for monitor " + monitor.id + " already exists");
    		}
    		catch (XPathExpressionException e) {
    			addPluginToConfiguration(monitor, pluginName, pluginDll, dataAquisitionElement);
    		}
    		// The monitor's type element is always set to the plugin application-type name,
    		// whether that type already existed or was just added.
    		typeElement.setAttribute("value", "GenericPlugin" + pluginName);
	        return parametersNode;
    	}
    	catch (XPathExpressionException e) {
    		throw new ParserException(e);
    	}
    }
    
    private List<PluginParameter> getMonitorParameters(Monitor monitor, List<PluginParameter> parameters) {
    	List<PluginParameter> retParameters = null;

    	// Filtering applies only to agents older than 8.0 running the monitor named exactly
    	// "Application Crash". In every other case the original list is returned unchanged.
    	if (agentVersion.isSmaller(KnownNames.AGENT_VERSION.VERSION8_0) && "Application Crash".equals(monitor.getName())) {
    		LOG.debug("Filtering Application Crash monitor parameters");
    		retParameters = new ArrayList<PluginParameter>();
    		for (PluginParameter parameter : parameters) {
    			if (!shouldFilterMonitorParameter(parameter.getName())){
    				retParameters.add(parameter);
    			}
    		}
    	} else {
    		retParameters = parameters;
    	}
    	
    	LOG.debug("Exit getMonitorParameters():: retParameters[{}]", retParameters);
    	return retParameters;
    }
    
    private boolean shouldFilterMonitorParameter(String paramName) {
    	// A name is filtered only when it starts with "Message_", has a number followed by a dot,
    	// and that number is above 3. "Message_4.Text" gives "4" and is filtered, while
    	// "Message_3.Text" is kept. "Message_.Text" is kept because the dot sits at index 0, and
    	// "Message_ab.Text" is kept because tryParse returns null.
    	if (paramName.indexOf("Message_") == 0) {
    		String temp = paramName.substring("Message_".length());
    		if (temp.indexOf(".") > 0) {
    			String paramNumber = temp.substring(0, temp.indexOf("."));
    			Integer paramNum = Ints.tryParse(paramNumber);
    			if (paramNum != null) {
    				return paramNum.intValue() > 3 ;
    			}
    		}
    	}
    	
    	return false;
    }
	
	
	/**
	 * Supplies the configuration XML for one attribute type of the bound monitor. buildNode tries
	 * the monitor's contextuals first and its plain attributes second, and returns null when
	 * neither yields a node.
	 */
	private static class GenericPluginArtifactConfigurationBuilder implements IAttributeConfigurationBuilder {

		private Monitor m_monitor;
		
		public GenericPluginArtifactConfigurationBuilder(Monitor monitor) {
			super();
			this.m_monitor = monitor;
		}

		@Override
		public Element buildNode(AttributeType attributeType) {
			// first check if configration with contextual attribute. (in case we have this type of attribute
			Element ret = buildContextualAttributeNode(attributeType);
			// A non-null contextual result wins, so a plain attribute of the same type is never
			// consulted.
			if (ret != null)
				return ret;
			
			// if we did not found with contexed atrriobute, try with regular attribute.
			ret = buildMonitoredAttributeNode(attributeType);
			// Null from both lookups also covers the case where a matching entry exists but has no
			// configuration text.
			if (ret != null)
				return ret;
			
			// we couldn't find configuration for this attribute
			if (LOG.isDebugEnabled())
				LOG.debug("Attribute " + attributeType.toString() + " not found when trying to create configuration for it.");
			return null;
		}
		
		private Element buildContextualAttributeNode( AttributeType attributeType)
		{
			String contextualData = null;
			for (Contextual contextual : m_monitor.getContextuals()) {
				// Attribute types are compared by reference. The first matching contextual with
				// empty configuration returns null at once, while a parse failure is logged and
				// the search continues with later entries.
				if (contextual.attributeType == attributeType){
					try {
						if (contextual.getConfigNode() == null || "".equals(contextual.getConfigNode())){
							LOG.trace("There is no configuration for attribute " + attributeType.toString());
							return null;
						} else {
							return Convertor.string2xml(contextual.getConfigNode());
						}
					} catch (ParserException e) {
						contextualData = String.format("Contextual data: Monitor: %s, ctx: %s",m_monitor.name, contextual.toString());
						LOG.error(contextualData, e);
					}
				}
			}
			return null;
		}

		private Element buildMonitoredAttributeNode(AttributeType attributeType)
		{
			try {
				for (Attribute attribute : m_monitor.getAttributes()) {
					if (attribute.attributeType == attributeType){
						// StringUtils.isEmpty treats null and "" alike, so either one ends the
						// search with null for the first matching attribute.
						if (StringUtils.isEmpty(attribute.getConfigNode())){
							LOG.trace("There is no configuration for attribute " + attributeType.toString());
							return null;
						}
						
						//  Build configuration.
						return Convertor.string2xml(attribute.getConfigNode());
					}
				}
			} catch (ParserException e) {
				// A parse failure of the first matching attribute's configuration is logged, and
				// the method falls through to return null.
				LOG.error("failed to parse",e);
				
			}
			return null;
		}
		
	}

}
