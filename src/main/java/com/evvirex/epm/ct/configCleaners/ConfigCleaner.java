/*
 * Contract for turning an agent configuration into one that a given agent version accepts.
 */
package com.evvirex.epm.ct.configCleaners;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.wellknownplaces.KnownNames;

/**
 * Version specific
 */
public interface ConfigCleaner {

    AgentConfiguration clean(AgentConfiguration agentConfig, KnownNames.AGENT_VERSION agentVersion);
}
