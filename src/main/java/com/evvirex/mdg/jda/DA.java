/*
 * Coordinates data analysis across a pool of DaProcessor workers. The @Required setters must run
 * before init(), because init() reads the thread count and kpis they create. init() registers for
 * notifications on one path and as a five-minute stats reporter, loads limits through onChange,
 * then builds the processors. Endpoint events go to a processor picked from the endpoint id. New
 * configurations and limit changes are pushed to every processor, and all processors share one
 * state-machine counter.
 */
package com.evvirex.mdg.jda;

import com.evvirex.epm.core.ReportingComponentContextLookup;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.mdg.jda.configuration.DaConfiguration;
import com.evvirex.mdg.jda.configuration.DaConfigurationTransformer;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;
import com.evvirex.mdg.jda.factories.ApplicationEventFactory;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.time.TimeManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class DA implements IStatsReporter, IGRSlave.INotificationHandler
{
	public static final Logger		logger		= LoggerFactory.getLogger("DataAnalysis");
	public static final Logger		cfgLogger	= LoggerFactory.getLogger("DataAnalysisConfiguration");

	protected static final String	NOTIFICATION_PATH  = "evvirex.mdg.da";
	protected static final String	MAX_STATE_MACHINES = "maxStateMachines";
	protected static final String	STATE_MACHINE_OVERTIME_SECONDS = "maxStateMachineOvertimeSeconds";

	/**
	 * One counter is shared by every processor; report() reads it to show live state machines
	 * against the maximum.
	 */
	private final AtomicInteger		stateMachinesCounter = new AtomicInteger();

	protected final StatsReporterRegistry       statsReporterRegistry;
	protected final DAStats daStats;
	protected final KpiCollector				kpiCollector;
	protected final String                      daType;

	protected final DaTupleGenerator			tupleGenerator;
	protected final DaEndpointAttributesGenerator	epaGenerator;

	protected final ApplicationEventFactory		applicationEventFactory	= new ApplicationEventFactory();

	protected IGRSlave						grSlave;

	/**
	 * These defaults hold until a setter or onChange replaces them: 1 hour absolute timeout, 1
	 * second expiration check, no cap on state machines and 2 minutes overtime.
	 */
	protected long absoluteStateMachineTimeout = TimeUnit.HOURS.toMillis(1);
	protected long stateMachineExpirationTestInterval = 1000;
	protected int maxAllowedStateMachines = Integer.MAX_VALUE;
	protected long stateMachineOvertime = TimeUnit.MINUTES.toMillis(2);

	/**
	 * Set to numOfWorkers + 1 in init and used only to spread endpoint ids over the processors.
	 */
	protected int						multiplyFactor;
	protected DaProcessor[]				processors;
	protected int						numOfWorkers;

	/**
	 * An empty starting configuration means cfg is never null before configure() first runs.
	 */
	protected DaConfiguration cfg = new DaConfiguration(new EndpointAttribute[0], Collections.emptyMap(),
		Collections.emptyList(), Collections.emptyMap());

	protected DaProcessorKpis kpis;

	public DA(final String daType, final StatsReporterRegistry statsReporterRegistry, final DAStats daStats,
		final KpiCollector kpiCollector)
	{
		this.daType = daType;
		this.kpiCollector = kpiCollector;

		logger.info("Created DA {}", daType);
		this.statsReporterRegistry = statsReporterRegistry;
		this.daStats = daStats;

		tupleGenerator = new DaTupleGenerator(daType, daStats, kpiCollector);
		epaGenerator = new DaEndpointAttributesGenerator(daType, daStats, kpiCollector);
	}

	public DaConfiguration getConfiguration()
	{
		return cfg;
	}

	@Required
	public void setGrSlave(final IGRSlave grSlave)
	{
		logger.info("setGrSlave");
		this.grSlave = grSlave;
	}

	@Required
	public void setIncomingMessageConsumer(final IncomingMessageConsumer eventManager)
	{
		logger.info("setEventManager");
		this.tupleGenerator.setIncomingMessageConsumer(eventManager);
		this.epaGenerator.setIncomingMessageConsumer(eventManager);
	}

	@Required
	public void setContextLookup(final ReportingComponentContextLookup contextLookup)
	{
		logger.info("setContextLookup");
		this.tupleGenerator.setContextLookup(contextLookup);
		this.epaGenerator.setContextLookup(contextLookup);
	}

	/**
	 * Zero or negative counts become 1, so init always builds at least one processor; kpis are
	 * sized from the final count here.
	 */
	@Required
	public void setThreadCount(int threadCount)
	{
		if (threadCount <= 0)
		{
			threadCount = 1;
		}
		cfgLogger.info("setThreadCount(" + threadCount + ")");

		this.numOfWorkers = threadCount;
		kpis = new DaProcessorKpis(kpiCollector, daType, numOfWorkers);
	}

	@Required
	public void setAbsoluteStateMachineTimeoutSeconds(long absoluteStateMachineTimeoutSeconds)
	{
		cfgLogger.info("setAbsoluteStateMachineTimeoutSeconds(" + absoluteStateMachineTimeoutSeconds + ")");

		// Seconds become milliseconds, so 30 gives 30000. The value is written into the current
		// cfg now, and configure() copies it into every later configuration.
		this.absoluteStateMachineTimeout = absoluteStateMachineTimeoutSeconds * 1000;
		cfg.setAbsoluteStateMachineTimeout(absoluteStateMachineTimeout);
	}

	@Required
	public void setStateMachineExpirationTestIntervalSeconds(long stateMachineExpirationTestIntervalSeconds)
	{
		cfgLogger.info("setStateMachineExpirationTestIntervalSeconds(" + stateMachineExpirationTestIntervalSeconds + ")");
		// Only init() reads this value, so a change made after init does not reach existing
		// processors.
		this.stateMachineExpirationTestInterval = stateMachineExpirationTestIntervalSeconds * 1000;
	}

	public void init() throws Exception
	{
		logger.info("Enter init");

		this.grSlave.registerNotification(this, new String[] { NOTIFICATION_PATH });

		// we report statistics every 5 minutes
		statsReporterRegistry.registerReporter(this, 5, TimeUnit.MINUTES, DAStats.DA_STATS_LOGGER);

		// processors is still null at this point, so the setters only store the values and the
		// processor constructors below receive them.
		onChange(null);

		multiplyFactor = numOfWorkers + 1;
		processors = new DaProcessor[numOfWorkers];
		for (int i = 0; i < processors.length; i++)
		{
			// Names are 1-based, for example "DA Processor 1/4".
			final String name = String.format("DA Processor %d/%d", (i + 1), processors.length);
			processors[i] = new DaProcessor(cfg, name, stateMachinesCounter, daStats, applicationEventFactory,
				tupleGenerator, epaGenerator,
				this.stateMachineExpirationTestInterval, kpis, this.maxAllowedStateMachines, stateMachineOvertime);
		}

		logger.info("Exit init");
	}

	public void onChange(final Set<IGRSlave.INotificationHandler.ChangePath> paths)
	{
		try
		{
			// Any exception, including a value that is not a Number, is logged and skips the
			// remaining read. A max already applied stays in effect.
			setMaxNumberOfStateMachines((Number) grSlave.queryValue(NOTIFICATION_PATH, MAX_STATE_MACHINES, false));
			setStateMachineOvertime(TimeUnit.SECONDS.toMillis(
				((Number) grSlave.queryValue(NOTIFICATION_PATH, STATE_MACHINE_OVERTIME_SECONDS, false))
				.longValue()));
		}
		catch (Exception e)
		{
			logger.error("Cannot load DA defaults", e);
		}
	}

	private void setMaxNumberOfStateMachines(Number max)
	{
		cfgLogger.info("setMaxNumberOfStateMachines(" + max + ")");

		maxAllowedStateMachines = max.intValue();
		// Values below 1 are clamped to 1. Once processors exist, each one is sent the new limit.
		if (maxAllowedStateMachines < 1)
		{
			logger.warn("Cannot set non-positive max number of allowed state machines ({}), setting to 1", maxAllowedStateMachines);
			maxAllowedStateMachines = 1;
		}

		if (processors != null)
		{
			for (DaProcessor processor : processors)
			{
				processor.submitSetMaxAllowedStateMachines(maxAllowedStateMachines);
			}
		}
	}

	private void setStateMachineOvertime(long overtime)
	{
		cfgLogger.info("setStateMachineOvertime(" + overtime + ")");

		stateMachineOvertime = overtime;
		// Anything under 60000 ms is raised to 60000, so 30 seconds from the notification source
		// becomes 60 seconds.
		if (stateMachineOvertime < 60 * 1000)
		{
			logger.warn("Cannot set non-positive state machines overtime ({}), setting to 60 seconds", stateMachineOvertime);
			stateMachineOvertime = 60 * 1000;
		}

		if (processors != null)
		{
			for (DaProcessor processor : processors)
			{
				processor.submitStateMachineOvertime(stateMachineOvertime);
			}
		}
	}

	public void shutdown()
	{
		logger.info("Shutting down executors");

		for (DaProcessor processor : processors)
		{
			processor.shutdown();
		}

		logger.info("DA is shut down");
	}

	public void configure(final ServerDAConfiguration configuration) throws DaConfigurationException
	{
		logger.info("Enter configure {}", configuration);
		cfgLogger.debug("Configure: {}", configuration);

		try
		{
			long beforeConfigurationTransform = TimeManager.currentTimeMillis();

			// The transform runs before any processor sees the result, so a failed transform
			// leaves cfg and every processor on the previous configuration.
			DaConfiguration newCfg = new DaConfigurationTransformer(daStats).transform(configuration);

			daStats.reportTime(DAStatsType.DA_CONFIGURE_PROCESSING_TIME,
				beforeConfigurationTransform);

			DA.logger.info("DA parsed configuration {}", newCfg);

			// The timeout from the setter is carried into each new configuration.
			newCfg.setAbsoluteStateMachineTimeout(absoluteStateMachineTimeout);

			for (DaProcessor processor : processors)
			{
				processor.submitReconfigure(newCfg);
			}

			// cfg is replaced only after every processor has been sent newCfg.
			this.cfg = newCfg;
			cfgLogger.info("New configuration: " + cfg);
		}
		catch (RuntimeException re)
		{
			// Runtime failures are counted and wrapped in DaConfigurationException; the catch
			// below counts configuration failures and rethrows them unchanged.
			daStats.reportValue(DAStatsType.DA_CONFIGURE_FAILED ,1);
			logger.error("General configuration problem", re);

			throw new DaConfigurationException("General configuration problem", re);
		}
		catch (DaConfigurationException e)
		{
			daStats.reportValue(DAStatsType.DA_CONFIGURE_FAILED ,1);
			logger.error("DA configuration problem", e);

			throw e;
		}

		logger.trace("Exit configure");
	}

	public void processEndpointEvents(ReportingEndpointContext reportingEndpointContext, DaRawEvents rawEvents) {

		int endpointId = reportingEndpointContext.getEpID();
		daStats.reportValue(DAStatsType.DA_RECEIVED_JSON_EVENTS, 1);

		// With 3 workers multiplyFactor is 4, so endpoint 5 maps to (5*4)%3 = 2. The same endpoint
		// id always reaches the same processor.
		int processorIndex = processors.length == 0? 0 : (endpointId * multiplyFactor) % processors.length;

		processors[processorIndex].submitProcessEndpointEvents(new DaEndpoint(reportingEndpointContext, rawEvents.getAppVersion()), rawEvents);
	}

	@Override
	public StatsReport report()
	{
		StringBuilder r = new StringBuilder();
		// One summary line comes first, for example "12 configured activities and 40/1000 state
		// machines".
		r.append(String.format("\n%d configured activities and %d/%d state machines",
							   cfg.getNumOfActivities(), stateMachinesCounter.get(), maxAllowedStateMachines));

		r.append("\nExecutor statistics: queue size | Known endpoints | Max SM per endpoint");

		// Each processor appends its own lines after the column header above.
		for (DaProcessor processor : processors)
		{
			processor.appendStatistics(r);
		}

		return new StatsReport(daStats.getReportHeadLine(), r.toString());
	}

	public List<String> getWhiteListConfiguration(String packageName)
	{
		return cfg.getWhiteListConfiguration(packageName);
	}
}
