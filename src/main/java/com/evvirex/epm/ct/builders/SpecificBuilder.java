/*
 * Declares the type-specific operations that MonitorBuilder and TransactionBuilder call to produce
 * XML fragments. SpecificBuilderFactory maps each application type to one implementation. For most
 * of the methods those callers use, a null Element is handled by leaving that piece out, so an
 * implementation can skip a section by returning null.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration.Activity;
import com.evvirex.common.agent.configuration.AgentConfiguration.ActivityConfiguration;
import com.evvirex.common.agent.configuration.AgentConfiguration.Monitor;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.builders.specific.IAttributeConfigurationBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public interface SpecificBuilder
{

	Element buildApplicationTypeTupleNode(AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;
	
	Element buildApplicationTypeAnalyzerHandlerNode(String handlerName,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;
	
	Element buildApplicationTypeAnalyzerFilterNode(String filterName,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;
		
	/**
	 * MonitorBuilder calls this once for each Analyzer in the type template, passing the
	 * handlerName of its AnalyzerHandler; a null return drops that analyzer.
	 */
	Element buildApplicationAnalyzerHandlerNode(String handlerName, Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;

	/**
	 * Receives the handlerName attribute of the analyzer's Filter element. The result goes under
	 * that Filter, and it is not what decides whether the analyzer is kept.
	 */
	Element buildApplicationAnalyzerFilterNode(String filterName, Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;

	/**
	 * TransactionBuilder attaches the result under GateMatcherFactory with no null check.
	 */
	Element buildTransactionHandlerNode(Activity activity,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;

	/**
	 * A non-null result replaces the template's Literals element; null keeps the template's
	 * element.
	 */
	Element buildApplicationLiteralNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ConfigurationTranslationException;

	/**
	 * typeElement already carries the application type name in its value attribute.
	 * commonApplicationParameters is null when the lookup in the type template threw.
	 */
	Element buildApplicationParametersNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter,
			Element dataAcquisitionElement, Element typeElement,
			NodeList commonApplicationParameters) throws ParserException,
			ParserConfigurationException;

	/**
	 * threadingDefaultNode is null when the type template's Threading lookup threw.
	 */
	Element buildApplicationThreadingNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter, Element threadingDefaultNode)
			throws ParserException, ParserConfigurationException;

	Element buildApplicationFrequencyNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ParserConfigurationException;

	Element buildApplicationReportingFrequencyNode(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ParserConfigurationException;

	Element buildApplicationInvokeWhenNotReporting(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException, ParserConfigurationException;

	/**
	 * A null return makes TransactionBuilder give up on the transaction and return null.
	 */
	Element buildPattern(ActivityConfiguration activityConfiguration, Activity activity)
			throws ParserException, ParserConfigurationException,
			ConfigurationTranslationException;

	/**
	 * The result is attached before all activity elements.
	 */
	Element buildActivitiesCommonRule(Monitor monitor,
			AgentRepositoryDataGetter agentRepositoryDataGetter)
			throws ParserException;

	/**
	 * MonitorBuilder calls this once for each contextual of a monitor.
	 */
	IAttributeConfigurationBuilder getApplicationAttributeConfigurationBuilder(Monitor monitor);

	void buildDeployers(Element parentElement, List<Monitor> monitors,
			AgentRepositoryDataGetter agentRepositoryDataGetter);
}
