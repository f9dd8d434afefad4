/*
 * Configuration reply payload: the endpoint config and enabled monitors config, each with its id,
 * plus the agent version, sent as type Configuration.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.wellknownplaces.KnownNames;

import org.apache.commons.lang.ArrayUtils;

public class OutgoingConfigurationMessage extends OutgoingMessage
{
	private int configId;
	/**
	 * Null when the agent already holds configId, because GetConfigurationResponseBuilder leaves
	 * it unset in that case.
	 */
	private byte[] config;

	private int enabledMonitorConfigId;
	private byte[] enabledMonitorConfiguration;

	private KnownNames.AGENT_VERSION agentVersion;

	public OutgoingConfigurationMessage (int epId, int configId, byte[] config, int enabledMonitorConfigId, byte[] enabledMonitorConfiguration, KnownNames.AGENT_VERSION agent_version)
	{
		super(epId, OutgoingMessageType.Configuration);
		this.configId = configId;
		// Arrays are stored by reference, so changes to the caller's array show through this
		// message.
		this.config = config;
		this.enabledMonitorConfigId = enabledMonitorConfigId;
		this.enabledMonitorConfiguration = enabledMonitorConfiguration;
		this.agentVersion = agent_version;
	}

	public int getConfigId()
	{
		return configId;
	}

	public byte[] getConfig()
	{
		return config;
	}

	public int getEnabledMonitorConfigId()
	{
		return enabledMonitorConfigId;
	}

	public byte[] getEnabledMonitorConfiguration()
	{
		return enabledMonitorConfiguration;
	}

	public KnownNames.AGENT_VERSION getAgentVersion ()
	{
		return agentVersion;
	}

	@Override
	public String toString ()
	{
		// Prints array lengths rather than contents; ArrayUtils.getLength gives 0 for a null
		// array.
		return "OutgoingConfigurationMessage{" +
				"configId=" + configId +
				", enabledMonitorConfigId=" + enabledMonitorConfigId +
				", agentVersion=" + agentVersion +
				", config len=" + ArrayUtils.getLength(config) +
				", enabledMonitorConfiguration len=" + ArrayUtils.getLength(enabledMonitorConfiguration) +
				"} " + super.toString();
	}
}
