/*
 * Turns an agent configuration into UTF-8 XML bytes for a Windows endpoint. It hands the tree
 * building to an injected AgentConfigurationBuilder and pretty-prints the returned element. The
 * repository getter and the builder are set once in the constructor and reused on every call. Any
 * failure is logged and rethrown as ConfigurationTranslationException.
 */
package com.evvirex.epm.ct;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.epm.ct.builders.AgentConfigurationBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.system.common.xml.XMLUtil;
import com.google.common.base.Charsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class GenericConfigurationTranslator extends ConfigurationTranslator<WindowsEpConfigParams> {
	
	private static Logger LOG = LoggerFactory.getLogger(GenericConfigurationTranslator.class);

	private AgentRepositoryDataGetter agentRepositoryGetter;
	private AgentConfigurationBuilder agentConfigurationBuilder;
	
	public GenericConfigurationTranslator(AgentRepositoryDataGetter agentRepositoryGetter, AgentConfigurationBuilder agentConfigurationBuilder) {
		this.agentConfigurationBuilder = agentConfigurationBuilder;
		this.agentRepositoryGetter = agentRepositoryGetter;
	}
	
	@Override
	public byte[] translateConfiguration(AgentConfiguration agentConfiguration, WindowsEpConfigParams epConfigParams ) throws ConfigurationTranslationException {
		LOG.info("Enter translateConfiguration():: agentVersion [{}], configId [{}]", epConfigParams.getAgentVersion(), epConfigParams.getConfigId());
		
		try {
			// The builder receives the repository getter together with the params, and this class
			// does no repository access of its own.
			Element retElement = agentConfigurationBuilder.buildAgentConfiguration(agentConfiguration, agentRepositoryGetter, epConfigParams);
			String res = XMLUtil.toBeautifiedString(retElement);
			LOG.info("Finished configuration translation.");
			LOG.trace("Constructed configuration: {}", res);
			// The string is encoded with an explicit charset, so the bytes do not depend on the
			// platform default encoding.
			return res.getBytes(Charsets.UTF_8);
		}
		catch (Exception e) {
			LOG.error("Failed translating configuration...", e);
			// Every exception, including runtime ones from the builder or the serializer, is
			// wrapped, so callers see only ConfigurationTranslationException.
			throw new ConfigurationTranslationException(e);
		}
	}
}
