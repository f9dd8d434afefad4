/*
 * Supplies no analyzer filter or handler node for this application type: both overridden builders
 * return null for every input, without using the monitor or the repository getter.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class Win32UiBuilder extends GeneralSpecificBuilder {
	private static Logger LOG = LoggerFactory.getLogger(Win32UiBuilder.class);

	/**
	 * Returns null whatever the filter name, so no filter node comes from this builder.
	 */
	@Override
	public Element buildApplicationAnalyzerFilterNode(String filterName, AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		return null;
	}

	@Override
	public Element buildApplicationAnalyzerHandlerNode(String handlerName, AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		return null;
	}
}
