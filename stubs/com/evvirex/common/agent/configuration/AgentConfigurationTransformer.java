/* Stand-in for the platform's transformer of an agent configuration into a component's own configuration (written from its callers). */
package com.evvirex.common.agent.configuration;

public interface AgentConfigurationTransformer<T> {

    T transform(AgentConfiguration agentConfiguration, int configurationVersion);
}
