/*
 * Turns one Monitor into an Application XML element by filling a template taken from the
 * repository. buildNode fills the template in a fixed order: tuple attributes, literals,
 * transactions and activities, then the Configuration element's general settings, analyzers and
 * parameters, with each private step writing into the same applicationElement. Type-dependent
 * content comes from the SpecificBuilder that the factory returns for the monitor's application
 * type, which each step looks up again. Attributes, transactions and activities are handed to the
 * injected builders. Pieces a builder returns as null are left out, except the literals, where
 * null keeps the template's own Literals element.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration.Activity;
import com.evvirex.common.agent.configuration.AgentConfiguration.Attribute;
import com.evvirex.common.agent.configuration.AgentConfiguration.Contextual;
import com.evvirex.common.agent.configuration.AgentConfiguration.DynamicLocalResource;
import com.evvirex.common.agent.configuration.AgentConfiguration.Monitor;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.builders.specific.IAttributeConfigurationBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MonitorBuilder {

	private static Logger LOG = LoggerFactory.getLogger(MonitorBuilder.class);

	/**
	 * Gives the per-type builder; every step below asks it for monitor.getApplicationType().
	 */
	private SpecificBuilderFactory specificBuilderFactory;
	private AttributeBuilder attributeBuilder;
	private DynamicLocalResourcesAttributeBuilder dynamicLocalResourcesAttributeBuilder;
	private TransactionBuilder transactionBuilder;
	private ActivityBuilder activityBuilder;

	/**
	 * Stores the collaborators as given and checks none of them, so a null argument only shows up
	 * when the step that uses it runs.
	 */
	public MonitorBuilder(SpecificBuilderFactory specificBuilderFactory,
			AttributeBuilder attributeBuilder,
			DynamicLocalResourcesAttributeBuilder dynamicLocalResourcesAttributeBuilder,
			TransactionBuilder transactionBuilder, ActivityBuilder activityBuilder)
	{
		this.specificBuilderFactory = specificBuilderFactory;
		this.attributeBuilder = attributeBuilder;
		this.dynamicLocalResourcesAttributeBuilder = dynamicLocalResourcesAttributeBuilder;
		this.transactionBuilder = transactionBuilder;
		this.activityBuilder = activityBuilder;
	}

	/**
	 * Returns the filled template element. dataAcquisitionElement is not read here; it is only
	 * passed on to the specific builder's parameters step. Exceptions from any step propagate
	 * unchanged.
	 */
	public Element buildNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter, Element dataAcquisitionElement) throws Exception
	{
		// The guard keeps String.valueOf from running when debug logging is off.
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Starting building Monitor element with type {}, id={} , name={}",
				monitor.getApplicationType(), String.valueOf(monitor.id), monitor.name);
		}

		// The template is changed in place; the id is written as the decimal string of the monitor
		// id.
		Element applicationElement =
			agentRepositoryDataGetter.getApplicationTemplate();
		applicationElement.setAttribute("name", monitor.getName());
		applicationElement.setAttribute("id", String.valueOf(monitor.getId()));

		// Attributes Section
		buildMonitorAttribtues(monitor, agentRepositoryDataGetter, applicationElement);

		// Literals Section
		LOG.debug("building monitor literal section");
		buildMonitorLiterals(monitor, agentRepositoryDataGetter, applicationElement);

		// Activities and transaction
		buildActivitiesAndTransaction(monitor, agentRepositoryDataGetter, applicationElement);

		// An absolute path resolves from the document root, so the template's root must be an
		// Application element. Type, InUseTimeout and Analyzers are later looked up relative to
		// this element.
		Element configurationElement = (Element) XPathHelper.evaluateNode("/Application/Configuration",
			applicationElement);

		// The type template supplies the analyzer list, the threading default and the common
		// parameters used below.
		Element applicationTypeTemplate =
			agentRepositoryDataGetter.getApplicationTypeTemplate(monitor.getApplicationType());

		// Configuration Section - General, Threading, Frequencies, etc
		buildGeneralConfigurationAttributes(monitor, agentRepositoryDataGetter,
			applicationTypeTemplate, configurationElement);

		// Analyzers Section
		buildAnalyzersNode(monitor, agentRepositoryDataGetter, configurationElement,
			applicationTypeTemplate);

		// Stays null if evaluateNodeList throws, for example when the type template has no such
		// path. The exception is only logged at debug, and the null is passed on to the specific
		// builder.
		NodeList commonApplicationParameters = null;

		try
		{
			commonApplicationParameters = XPathHelper.evaluateNodeList("Parameters/Parameter",
				applicationTypeTemplate);
		}
		catch (Exception xpee)
		{
			LOG.debug("No parameters for monitor type {}", monitor.getApplicationType());
		}

		// This is the same Type element whose value attribute buildGeneralConfigurationAttributes
		// has already set to the application type name, so the specific builder sees it filled.
		Element typeElement = (Element) XPathHelper.evaluateNode("Type", configurationElement);
		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());
		Element parameters = specificBuilder.buildApplicationParametersNode(monitor,
			agentRepositoryDataGetter, dataAcquisitionElement, typeElement, commonApplicationParameters);

		// A null result means this type adds no parameters, and the Configuration element stays
		// without them.
		if (parameters != null)
		{
			XmlConnector.connect(configurationElement, parameters);
		}

		LOG.debug("Finished building Monitor element with type" + monitor.getApplicationType().name() +
			", id=" + monitor.id + ", name=" + monitor.name);

		return applicationElement;
	}

	/**
	 * Copies each Analyzer of the type template into the monitor's Analyzers element once its
	 * handler and filter are filled. Example: with two analyzers in the template and a null
	 * handler result for the second, the output gets one analyzer.
	 */
	private void buildAnalyzersNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element configurationElement, Element applicationTypeTemplate) throws ParserException,
			ConfigurationTranslationException
	{
		Element applicationAnalyzersElement =
			(Element) XPathHelper.evaluateNode("Analyzers", configurationElement);
		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());
		NodeList analyzerNodes =
			XPathHelper.evaluateNodeList("/ApplicationType/Analyzers/Analyzer",
				applicationTypeTemplate);

		for (int i = 0; i < analyzerNodes.getLength(); i++)
		{
			Element analyzerElement = (Element) analyzerNodes.item(i);
			// Both names are read from a handlerName attribute, on the first AnalyzerHandler child
			// and on the first Filter child.
			Element handlerElement =
				(Element) analyzerElement.getElementsByTagName("AnalyzerHandler").item(0);
			String handlerName = handlerElement.getAttribute("handlerName");
			Element handlerConfigurationElement = specificBuilder.buildApplicationAnalyzerHandlerNode(
				handlerName, monitor, agentRepositoryDataGetter);
			Element filterElement = (Element) analyzerElement.getElementsByTagName("Filter").item(0);
			String filterName = filterElement.getAttribute("handlerName");
			Element filterConfigurationElement = specificBuilder.buildApplicationAnalyzerFilterNode(
				filterName, monitor, agentRepositoryDataGetter);

			// Only the handler result decides whether the analyzer is kept; the filter result is
			// attached without its own check.
			if (handlerConfigurationElement != null)
			{
				XmlConnector.connect(handlerElement, handlerConfigurationElement);
				XmlConnector.connect(filterElement, filterConfigurationElement);
				// The analyzer is attached only after its handler and filter children have been
				// filled.
				XmlConnector.connect(applicationAnalyzersElement, analyzerElement);
			}
		}
	}

	/**
	 * Writes the fixed Type and InUseTimeout values, then attaches up to four optional
	 * type-specific nodes to the Configuration element.
	 */
	private void buildGeneralConfigurationAttributes(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element applicationTypeTemplate, Element configurationElement)
			throws ParserConfigurationException, ParserException
	{
		// set the application type on the Type element of the configuration
		Element typeElement = (Element) XPathHelper.evaluateNode("Type", configurationElement);
		typeElement.setAttribute("value", monitor.getApplicationType().name());

		Element inUseTimeoutElement = (Element) XPathHelper.evaluateNode(
			"InUseTimeout", configurationElement);
		// Always written as the fixed string -1, whatever the monitor type.
		inUseTimeoutElement.setAttribute("value", "-1");

		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());

		// Stays null when the Threading lookup on the type template throws, and the specific
		// builder then gets null as its default.
		Element threadingDefaultNode = null;

		try
		{
			threadingDefaultNode = (Element) XPathHelper.evaluateNode(
				"Threading", applicationTypeTemplate);
		}
		catch (Exception xpee)
		{
			LOG.debug("No threading for monitor type {}", monitor.getApplicationType());
		}

		// The optional nodes are attached in this order: threading, frequency, reporting
		// frequency, then invoke-when-not-reporting. Each one is skipped when the builder returns
		// null.
		Element threadingNode = specificBuilder.buildApplicationThreadingNode(monitor,
			agentRepositoryDataGetter, threadingDefaultNode);

		if (threadingNode != null)
		{
			XmlConnector.connect(configurationElement, threadingNode);
		}

		Element frequencyNode = specificBuilder.buildApplicationFrequencyNode(monitor,
			agentRepositoryDataGetter);

		if (frequencyNode != null)
		{
			XmlConnector.connect(configurationElement, frequencyNode);
		}

		Element reportingFrequency = specificBuilder.buildApplicationReportingFrequencyNode(monitor,
			agentRepositoryDataGetter);

		if (reportingFrequency != null)
		{
			XmlConnector.connect(configurationElement, reportingFrequency);
		}

		Element invokeWhenNotReporting = specificBuilder.buildApplicationInvokeWhenNotReporting(monitor,
			agentRepositoryDataGetter);

		if (invokeWhenNotReporting != null)
		{
			XmlConnector.connect(configurationElement, invokeWhenNotReporting);
		}

	}

	/**
	 * Sorts the monitor's activities into two lists; each activity goes to exactly one of them.
	 * Transactions are built before activities.
	 */
	private void buildActivitiesAndTransaction(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter, Element applicationElement)
			throws ParserException, ConfigurationTranslationException
	{
		ArrayList<Activity> transactions = new ArrayList<Activity>();
		ArrayList<Activity> activities = new ArrayList<Activity>();

		for (Activity activity : monitor.getActivities())
		{
			if (isActivity(activity))
			{
				activities.add(activity);
			}
			else
			{
				transactions.add(activity);
			}
		}

		// Transactions Section
		LOG.debug("building monitor transaction");
		buildTransactionNode(agentRepositoryDataGetter, applicationElement, transactions);

		// Activities Section
		buildActivitiesNode(monitor, agentRepositoryDataGetter, applicationElement, activities);
	}

	/**
	 * The type is checked on the activity's own monitor, not on the monitor being built. Example:
	 * an activity with a configuration whose monitor type is Outlook returns false and is built as
	 * a transaction. An activity without a configuration is also built as a transaction.
	 */
	private boolean isActivity(Activity activity)
	{
		Monitor monitor = activity.getMonitor();

		return activity.getConfiguration() != null &&
			!monitor.getMonitorType().equals(MonitorType.BootProfiler) &&
			!monitor.getMonitorType().equals(MonitorType.Outlook)
			&& !monitor.getMonitorType().equals(MonitorType.HostResources);
	}

	/**
	 * A null from TransactionBuilder is skipped; that happens when the specific builder gives no
	 * pattern.
	 */
	private void buildTransactionNode(AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element applicationElement, ArrayList<Activity> transactions)
			throws ParserException, ConfigurationTranslationException
	{
		Element transactionsElement = (Element) XPathHelper.evaluateNode("/Application/Transactions",
			applicationElement);

		for (Activity transaction : transactions)
		{
			Element transactionElement = transactionBuilder.buildNode(transaction,
				agentRepositoryDataGetter);

			if (transactionElement != null)
			{
				XmlConnector.connect(transactionsElement, transactionElement);
			}
		}
	}

	/**
	 * The type's common rule, if any, is attached before any activity element.
	 */
	private void buildActivitiesNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element applicationElement, ArrayList<Activity> activities) throws ParserException
	{
		Element activitiesElement = (Element) XPathHelper.evaluateNode("/Application/Activities",
			applicationElement);

		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());
		Element ruleElement = specificBuilder.buildActivitiesCommonRule(monitor,
			agentRepositoryDataGetter);

		if (ruleElement != null)
		{
			XmlConnector.connect(activitiesElement, ruleElement);
		}

		for (Activity activity : activities)
		{
			Element activityElement = activityBuilder.buildNode(activity,
				agentRepositoryDataGetter);

			if (activityElement != null)
			{
				XmlConnector.connect(activitiesElement, activityElement);
			}
		}
	}

	/**
	 * Replaces the template's Literals element with the type-specific one, or leaves the
	 * template's element in place when the builder returns null.
	 */
	private void buildMonitorLiterals(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element applicationElement) throws ConfigurationTranslationException, ParserException
	{
		// Looked up through the owner document, so the absolute path starts at the document root;
		// this is the node that gets replaced.
		Element templateLiteralsElement = (Element) XPathHelper.evaluateNode("/Application/Literals",
			applicationElement.getOwnerDocument());

		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());
		Element actualLiteralsElement = specificBuilder.buildApplicationLiteralNode(monitor,
			agentRepositoryDataGetter);

		if (actualLiteralsElement != null)
		{
			XmlConnector.replaceChild(applicationElement, actualLiteralsElement,
				templateLiteralsElement);
		}
	}

	/**
	 * Fills TupleAttributes in three passes: static resources first, then contextuals, then plain
	 * attributes. Their children follow that order.
	 */
	private void buildMonitorAttribtues(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element applicationElement) throws ParserException
	{
		// Looked up through the owner document, so the absolute path starts at the document root.
		Element tupleAttributesElement =
			(Element) XPathHelper.evaluateNode("/Application/TupleAttributes",
				applicationElement.getOwnerDocument());

		// Static Dynamic Resources
		if (monitor.getStatics() != null && monitor.getStatics().size() > 0)
		{
			LOG.debug("building monitor statics");

			// Static resources are only visited when the list is non-null and non-empty.
			for (DynamicLocalResource dynamicLocalResource : monitor.getStatics())
			{
				Element attributeElement = dynamicLocalResourcesAttributeBuilder.buildNode(
					dynamicLocalResource, agentRepositoryDataGetter);

				if (attributeElement != null)
				{
					XmlConnector.connect(tupleAttributesElement, attributeElement);
				}
			}
		}

		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(monitor
			.getApplicationType());
		// Contextuals
		LOG.debug("building monitor contextuals");

		for (Contextual contextual : monitor.getContextuals())
		{
			// A fresh attribute configuration builder is fetched for every contextual.
			// TransactionBuilder passes null there instead.
			IAttributeConfigurationBuilder attributeConfigBuilder = specificBuilder
				.getApplicationAttributeConfigurationBuilder(monitor);
			Element attributeElement = attributeBuilder.buildNode(contextual.getAttributeType(),
				agentRepositoryDataGetter, contextual.getConfig(), attributeConfigBuilder);

			if (attributeElement != null)
			{
				XmlConnector.connect(tupleAttributesElement, attributeElement);
			}
		}

		// Attributes
		LOG.debug("building monitor attributes");

		// Plain attributes use the two-argument buildNode, which takes no configuration builder.
		for (Attribute attribute : monitor.getAttributes())
		{
			Element attributeElement = attributeBuilder.buildNode(attribute,
				agentRepositoryDataGetter);

			if (attributeElement != null)
			{
				XmlConnector.connect(tupleAttributesElement, attributeElement);
			}
		}
	}
}
