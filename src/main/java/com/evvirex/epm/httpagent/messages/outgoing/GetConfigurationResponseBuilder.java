/*
 * Answers an agent's GetConfiguration request with the endpoint configuration and enabled monitors
 * configuration held for its context. It returns null when the context has no config id yet, or
 * when a non-Mac agent has no enabled monitors data. Otherwise the reply carries the monitors
 * data, and carries the endpoint configuration only when the agent's config id differs from the
 * context's.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.GetConfigurationMessage;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetConfigurationResponseBuilder implements ResponseMessageBuilder<GetConfigurationMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(GetConfigurationResponseBuilder.class);

	private AgentConfigurationManager agentConfigurationManager;

	public GetConfigurationResponseBuilder (AgentConfigurationManager agentConfigurationManager)
	{
		this.agentConfigurationManager = agentConfigurationManager;
	}

	@Override
	public OutgoingMessage build (HttpAgentContext context, GetConfigurationMessage message)
	{
		LOG.trace("Enter build()::");
		OutgoingConfigurationMessage outgoingMessage = null;

		// a config id of 0 means the context has no configuration yet
		boolean isConfigurationSet = (context.getConfigId() != 0) ? true : false;
		if(isConfigurationSet)
		{
			byte[] epConfiguration = null;
			// Example: context id 7 and message id 7 leave epConfiguration null, so the reply
			// carries id 7 with no configuration body; message id 6 fetches the body.
			boolean shouldSendAgentConfiguration = (context.getConfigId() != message.getConfigId()) ? true : false;
			LOG.debug("shouldSendAgentConfiguration[{}]]", shouldSendAgentConfiguration);
			if(shouldSendAgentConfiguration)
			{
				epConfiguration = agentConfigurationManager.getEpConfiguration(context.getAgentVersion(), context.getConfigId());
				// An empty or missing result is only logged; the reply is still built with that
				// array.
				if(ArrayUtils.isEmpty(epConfiguration))
					LOG.warn("epConfiguration with configId[{}] was requested but not found in agentConfigurationManager [{}]", context.getConfigId(), context);
			}

			boolean enableMonitorsExist = false;
			byte[] enableMonitorsConfiguration = agentConfigurationManager.getEnabledMonitorsConfiguration(context.getEnabledMonitorsConfigId());
			if(ArrayUtils.isEmpty(enableMonitorsConfiguration) == false)
				enableMonitorsExist = true;

			// Mac agent doesn't require enabled monitors configuration
			if(context.getAgentVersion().isMacAgent() == false && enableMonitorsExist == false)
			{
				LOG.warn("enableMonitorsConfiguration was not found for enabledMonitoredConfigId[{}] configuration wont be send to agent[{}]", context.getEnabledMonitorsConfigId(), context);
			}
			else
			{
				// Also reached for a Mac agent with no monitors data, in which case that array is
				// null or empty.
				outgoingMessage = new OutgoingConfigurationMessage(context.getEpID(), context.getConfigId(), epConfiguration,
						context.getEnabledMonitorsConfigId(), enableMonitorsConfiguration, context.getAgentVersion());
			}
		}
		else
		{
			LOG.info("GetConfiguration with configId[{}] was called before context got configuration [{}]",
					message.getConfigId(), context);
		}

		LOG.trace("Exit build()::{}", outgoingMessage);
		return outgoingMessage;
	}
}
