/*
 * Tells an agent that newer configuration exists, as a general reply to endpoint messages. A
 * notice is built only when the message is not a GetConfiguration request and the agent is not in
 * local configuration mode. Either its config id or its enabled monitors config id must also
 * differ from the context's.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewConfigurationExistResponseBuilder implements ResponseMessageBuilder<IncomingEndpointMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(NewConfigurationExistResponseBuilder.class);

	@Override
	public OutgoingMessage build (HttpAgentContext context, IncomingEndpointMessage message)
	{
		LOG.trace("Enter build()::");
		OutgoingMessage outgoingMessage = null;

		boolean shouldNotifyAboutNewConfiguration = shouldNotifyAboutNewConfiguration(context, message);
		LOG.debug("shouldNotifyAboutNewConfiguration[{}]", shouldNotifyAboutNewConfiguration);

		if(shouldNotifyAboutNewConfiguration)
			outgoingMessage = new OutgoingMessage(context.getEpID(), OutgoingMessageType.NewConfigurationExist);

		LOG.trace("Exit build()::{}", outgoingMessage);
		return outgoingMessage;
	}

	private boolean shouldNotifyAboutNewConfiguration(HttpAgentContext context, IncomingEndpointMessage message)
	{
		// The type check comes first, so for GetConfiguration the id comparison never runs.
		return !IncomingMessageType.GetConfiguration.equals(message.getMessageType()) && isNewConfigurationExist(context, message);
	}

	private boolean isNewConfigurationExist (HttpAgentContext context, IncomingEndpointMessage message)
	{
		boolean isNewAgentConfigurationExist = false;
		boolean isEnabledMonitorConfigurationExist = false;

		// a config id of -1 means the agent works in local configuration mode
		boolean isAgentWorkInLocalConfigurationMode = message.getConfigId() == -1;
		if(isAgentWorkInLocalConfigurationMode)
		{
			// Local mode overrides any id mismatch: a message id of -1 never yields a notice, even
			// when the context holds id 5.
			return false;
		}

		isNewAgentConfigurationExist = (context.getConfigId() != message.getConfigId()) ? true : false;
		isEnabledMonitorConfigurationExist = (context.getEnabledMonitorsConfigId() != message.getEnabledMonitorConfigId()) ? true : false;

		if(LOG.isDebugEnabled())
			LOG.debug("isNewAgentConfigurationExist[{}], isEnabledMonitorConfigurationExist[{}]", isNewAgentConfigurationExist, isEnabledMonitorConfigurationExist);

		// Example: context ids 5 and 3 against message ids 5 and 2 give false and true, so a
		// notice is sent.
		return isNewAgentConfigurationExist || isEnabledMonitorConfigurationExist;
	}
}
