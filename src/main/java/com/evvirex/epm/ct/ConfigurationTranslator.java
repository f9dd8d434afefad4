package com.evvirex.epm.ct;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentEpConfigParams;

/**
 * Turns an agent configuration into the configuration document one kind of agent reads, using the
 * endpoint's configuration parameters.
 */
public abstract class ConfigurationTranslator<T extends AgentEpConfigParams> {

	public abstract byte[] translateConfiguration(AgentConfiguration agentConfiguration, T epConfigParams) throws ConfigurationTranslationException;
}
