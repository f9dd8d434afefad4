/*
 * Declares the read-only lookups that turn an agent's configuration repository into parsed XML
 * elements: whole templates, templates per application type, handler settings chosen by alias,
 * attribute templates and quantization tables. It also returns the monitored and contextual
 * attribute lists of an application type as enum values.
 */
package com.evvirex.epm.ct.repository;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.List;

import org.w3c.dom.Element;

public interface AgentRepositoryDataGetter {
	Element getAgentConfigurationElement() throws ParserException;

	Element getApplicationTypeTemplate(ApplicationType applicationtype)
			throws Exception;

	Element getLocalResourcesTemplate() throws ParserException;

	Element getApplicationTemplate() throws ParserException;

	Element getTransactionTemplate(ApplicationType applicationType)
			throws ParserException;

	/**
	 * Takes only an alias, whereas the handler lookup below also needs a monitor, whose
	 * application type narrows the handler.
	 */
	Element getLocalResourceHandlerConfigurationInfo(
			String alias) throws ParserException;

	Element getHandlerConfigurationInfo(AgentConfiguration.Monitor app,
			String alias) throws ParserException;

	/**
	 * Tuple attributes are found by numeric ID alone, while non-tuple ones take the whole local
	 * resource so its name can be matched too.
	 */
	Element getTupleAttributeTemplate(
			int id) throws ParserException,
			AttributeNotFoundException;

	Element getNonTupleAttributeTemplate(
			AgentConfiguration.LocalResource localResource)
			throws ParserException, AttributeNotFoundException;

	Element getAgentConfigParametersTemplate(DeviceType deviceType)
			throws Exception;

	List<AttributeTypes.Monitored> getMonitoredAttributesForApplicationType(
			ApplicationType applicationtype)
			throws MonitorConfigurationException;

	List<AttributeTypes.Contextual> getContextualAttributesForApplicationType(
			ApplicationType applicationtype)
			throws MonitorConfigurationException;

	Element getContextualAttributeQuantizationConfiguration(
			AttributeTypes.Contextual att) throws ParserException;
	


	Element getLaunchTemplate() throws ParserException;
}
