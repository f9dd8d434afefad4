package com.evvirex.epm.core.epconfig;

import com.evvirex.common.agent.configuration.WindowsEpConfigParams;

/**
 * One queued delivery of a full configuration to a TCP endpoint, run on the
 * UpdateEpConfigTaskManager thread.
 */
public class CreateConfigurationToEp implements Runnable
{
	private AgentConfigurationManagerImpl agentConfigurationManager;
	private int epId;
	private WindowsEpConfigParams configParams;

	public CreateConfigurationToEp(AgentConfigurationManagerImpl agentConfigurationManager, int epId, WindowsEpConfigParams configParams)
	{
		this.agentConfigurationManager = agentConfigurationManager;
		this.epId = epId;
		this.configParams = configParams;
	}

	@Override
	public void run()
	{
		agentConfigurationManager.createConfigurationToEpSync(epId, configParams);
	}

	@Override
	public String toString()
	{
		return "CreateConfigurationToEp{epId=G" + epId + ", configId=" + configParams.getConfigId() + "}";
	}
}
