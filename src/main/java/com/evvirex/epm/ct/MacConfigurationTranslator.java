/*
 * Produces a small fixed XML configuration for Mac endpoints from the operational parameters
 * alone. It fills a MessageFormat template with the config id, the agent configuration mode and
 * the log level. The AgentConfiguration argument is never read. A missing or wrongly typed
 * parameter surfaces as an exception, which is logged and rethrown as
 * ConfigurationTranslationException.
 */
package com.evvirex.epm.ct;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.agent.configuration.MacEpConfigParams;
import com.evvirex.common.model.agent.AgentState;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacConfigurationTranslator extends ConfigurationTranslator<MacEpConfigParams> {
	
	private static Logger LOG = LoggerFactory.getLogger(MacConfigurationTranslator.class);
	/**
	 * Placeholders {0}, {1} and {2} take the config id, the mode name and the log level name, and
	 * the values are inserted without XML escaping.
	 */
	private static final String configurationTemplate = "<Configuration configId=\"{0}\">"
			+ "<Operational>  <AgentState>{1}</AgentState>  <LogLevel>{2}</LogLevel></Operational>"
			+ "</Configuration>";
	
	@Override
	public byte[] translateConfiguration(AgentConfiguration agentConfiguration, MacEpConfigParams epConfigParams ) throws ConfigurationTranslationException {
		LOG.info("Enter translateConfiguration():: agentVersion [{}], configId [{}]", epConfigParams.getAgentVersion(), epConfigParams.getConfigId());
		
		try {
			// Both lookups cast the map value. An absent entry leads to a NullPointerException on
			// the later call, and a value of another type throws ClassCastException; the catch
			// below handles both.
			AgentState agentState = (AgentState) epConfigParams.getOperationalParams().get(EpOperationalParam.AGENT_STATE);
			AgentLogLevel agentLogLevel = (AgentLogLevel) epConfigParams.getOperationalParams().get(EpOperationalParam.AGENT_LOG_LEVEL);
			
			// The id is turned into a string first, so MessageFormat does not apply number
			// grouping; a numeric id of 12345 would otherwise come out as 12,345.
			String configuration = MessageFormat.format(MacConfigurationTranslator.configurationTemplate, 
					String.valueOf(epConfigParams.getConfigId()), 
					agentState.getAgentConfigurationMode().name(), 
					agentLogLevel.name());
			LOG.info("ep configuration [{}]", configuration);
			// Encoding by charset name declares UnsupportedEncodingException, which the same catch
			// covers.
			return configuration.getBytes("UTF-8");
		}
		catch (Exception e) {
			LOG.error("Failed translating configuration...", e);
			throw new ConfigurationTranslationException(e);
		}
	}
}
