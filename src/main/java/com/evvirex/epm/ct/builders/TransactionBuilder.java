/*
 * Builds one Transaction XML element for an activity from the repository's transaction template
 * for its monitor's application type. buildNode fills the tuple attributes, sets the in-use
 * timeout, swaps in the type-specific pattern, and attaches the type-specific transaction handler
 * under GateMatcherFactory. It takes the pattern and the handler from the SpecificBuilder of that
 * type. A null pattern makes it return null, and MonitorBuilder treats that as no transaction.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration.Activity;
import com.evvirex.common.agent.configuration.AgentConfiguration.Attribute;
import com.evvirex.common.agent.configuration.AgentConfiguration.Contextual;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class TransactionBuilder {

	private static Logger LOG = LoggerFactory.getLogger(TransactionBuilder.class);
	
	private AttributeBuilder attributeBuilder;
	private SpecificBuilderFactory specificBuilderFactory;

	public TransactionBuilder(AttributeBuilder attributeBuilder, SpecificBuilderFactory specificBuilderFactory)
	{
		this.attributeBuilder = attributeBuilder;
		this.specificBuilderFactory = specificBuilderFactory;
	}
	
	/**
	 * Returns the filled template, or null when there is no pattern. A
	 * ParserConfigurationException is rethrown as ParserException, so callers only see the two
	 * declared types.
	 */
	public Element buildNode(Activity activity, AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException {
		try {
			LOG.trace("Enter buildNode():: activity [{},{}]", activity.getId(), activity.getName());
			
			Element transactionElement = agentRepositoryDataGetter.getTransactionTemplate(
					activity.getMonitor().getApplicationType());
			transactionElement.setAttribute("name", activity.name);
			transactionElement.setAttribute("id", String.valueOf(activity.id));
			// Resolved through the owner document, so the template's root must be a Transaction
			// element.
			Element attributesElement = (Element)XPathHelper.evaluateNode("/Transaction/TupleAttributes", transactionElement.getOwnerDocument());
			
			LOG.debug("building attributes");
			for (Attribute attribute : activity.getAttributes()) {
				Element attributeElement = attributeBuilder.buildNode(attribute, agentRepositoryDataGetter);
				if (attributeElement != null) {
					XmlConnector.connect(attributesElement, attributeElement);
				}
			}
			
			for (Contextual contextual : activity.getContextuals()) {
				// Contextuals get null as their configuration builder, unlike monitor contextuals
				// in MonitorBuilder.
				Element attributeElement = attributeBuilder.buildNode(contextual.getAttributeType(), agentRepositoryDataGetter, contextual.getConfig(), null);
				if (attributeElement != null) {
					XmlConnector.connect(attributesElement, attributeElement);
				}
			}
			 
			Element inUseTimeoutElement = (Element) XPathHelper.evaluateNode(
					"InUseTimeout", transactionElement);
			// Always written as the fixed string -1, as MonitorBuilder does for monitors.
			inUseTimeoutElement.setAttribute("value","-1");

			Element patternElement = (Element) XPathHelper.evaluateNode(
					"/Transaction/Pattern", transactionElement);
			Element pattern = specificBuilderFactory.getSpecificBuilder(activity.getMonitor().getApplicationType()).buildPattern(activity.getConfiguration(), activity);
			// The early return discards the template, even though its attributes are already
			// filled; the exit trace is not logged on this path.
			if (pattern == null) {
				LOG.warn("Returned pattern is null. Activity will not be created for id " + activity.getId() + " and name " + activity.getName());
				return null;
			}
			// The template's Pattern element is replaced only after the null check, so it is never
			// swapped for null.
			XmlConnector.replaceChild(transactionElement, pattern, patternElement);

			Element gateMatcherFactoryElement = (Element) XPathHelper
					.evaluateNode("/Transaction/GateMatcherFactory",
							transactionElement);

			Element transactionHandlerNode = buildTransactionHandlerNode(activity,agentRepositoryDataGetter);
			// The handler comes from the same type's SpecificBuilder and is attached without a
			// null check.
			XmlConnector.connect(gateMatcherFactoryElement, transactionHandlerNode);
			LOG.trace("Exit buildNode()::");
			return transactionElement;
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Looks up the builder for the activity's own monitor type, so it matches the template and
	 * pattern chosen in buildNode.
	 */
	private Element buildTransactionHandlerNode(Activity activity, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException,
			ConfigurationTranslationException {
		SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(activity.getMonitor().getApplicationType());
		return specificBuilder.buildTransactionHandlerNode(activity,agentRepositoryDataGetter);
	}

}
