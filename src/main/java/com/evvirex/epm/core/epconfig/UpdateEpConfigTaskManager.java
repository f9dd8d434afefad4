package com.evvirex.epm.core.epconfig;

import com.evvirex.epm.core.AgentHealthMonitor;
import com.evvirex.epm.core.Configurator;
import com.evvirex.system.common.InterruptibleTask;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued configuration deliveries on its own thread, in bulks of update_bulk_size tasks with
 * a pause of configDistributionPeriod milliseconds between bulks, so that many endpoints asking at
 * once (e.g. after a new configuration is published) do not flood the agents and the translator.
 */
public class UpdateEpConfigTaskManager extends InterruptibleTask
{
	private static Logger LOG = LoggerFactory.getLogger(UpdateEpConfigTaskManager.class);

	private Configurator configurator;
	private LinkedBlockingQueue<CreateConfigurationToEp> tasks = new LinkedBlockingQueue<CreateConfigurationToEp>();

	public UpdateEpConfigTaskManager(Configurator configurator)
	{
		this.configurator = configurator;
		init(configurator.getThreadIdleSleepPeriod(), AgentHealthMonitor.getMonitor());
	}

	public void addTask(CreateConfigurationToEp task)
	{
		tasks.add(task);
	}

	@Override
	protected void doOnce() throws InterruptedException
	{
		CreateConfigurationToEp task = tasks.poll();
		if (task == null)
		{
			idle();
			return;
		}

		// Read on every bulk, so a changed setting applies to the next bulk.
		int bulkSize = Math.max(1, configurator.getUpdateBulkSize());
		int done = 0;
		while (task != null)
		{
			try
			{
				task.run();
			}
			catch (Exception e)
			{
				LOG.error("failed to run " + task, e);
			}
			if (++done >= bulkSize)
			{
				break;
			}
			task = tasks.poll();
		}

		if (!tasks.isEmpty())
		{
			LOG.debug("{} configuration tasks done, {} pending", done, tasks.size());
			idle(configurator.getConfigDistributionPeriod());
		}
	}
}
