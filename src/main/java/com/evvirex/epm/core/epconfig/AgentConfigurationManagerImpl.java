/*
 * Builds agent configuration payloads for endpoints and hands them to each endpoint's connection
 * context. A full configuration is fetched at init() and kept, by version, in
 * EPMAgentConfigurationHolder. Configuration events arrive two ways: handle() takes
 * NewConfigurationEvent and NewEPConfigParamEvent, and the Guava EventBus subscriber takes
 * NewEPsConfigurationEvent, which this class posts itself. Each endpoint is then checked by state
 * and version, and either gets a full configuration or only an enabled-monitors list. Full
 * configurations are built on the UpdateEpConfigTaskManager thread from a filtered copy of the
 * shared configuration. They are translated per agent version and cached by (agent version,
 * configId), while enabled-monitors XML is cached by enabledMonitorsConfigId.
 */
package com.evvirex.epm.core.epconfig;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.agent.configuration.AgentEpConfigParams;
import com.evvirex.common.agent.configuration.EpConfigParams;
import com.evvirex.common.agent.configuration.EpConfigParamsKey;
import com.evvirex.common.agent.configuration.MacEpConfigParams;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.messages.epmservices.GetAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.core.Configurator;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ConfigurationTranslator;
import com.evvirex.epm.ct.ConfigurationTranslatorRepository;
import com.evvirex.epm.ct.configCleaners.ConfigCleanersRepository;
import com.evvirex.epm.events.EpConfigurationReadyEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.NewConfigurationEvent;
import com.evvirex.epm.events.NewEPConfigParamEvent;
import com.evvirex.epm.events.NewEPsConfigurationEvent;
import com.evvirex.epm.model.EPMAgentConfigurationHolder;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.epm.tcpagent.fsm.AwaitingConfigurationErrorsState;
import com.evvirex.epm.tcpagent.fsm.AwaitingEPConfigurationState;
import com.evvirex.epm.tcpagent.fsm.CommConnectionEstablishedState;
import com.evvirex.epm.tcpagent.fsm.ConnectionEstablishedState;
import com.evvirex.system.common.cache.CacheProvider;
import com.evvirex.system.common.cache.EHCacheProvider;
import com.evvirex.system.common.utils.DomUtils;
import com.evvirex.system.common.utils.ToStringUtils;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgentConfigurationManagerImpl implements AgentConfigurationManager, EventConsumer
{
	private static Logger LOG = LoggerFactory.getLogger(AgentConfigurationManagerImpl.class);

	/**
	 * Supplies the cache size used for both byte caches and is handed to the task manager created
	 * in init().
	 */
	private Configurator configurator;
	/**
	 * Stays null until init() runs, so stop() and createConfigurationToEp() require init() to have
	 * been called first.
	 */
	private UpdateEpConfigTaskManager updateEpConfigTaskManager = null;
	private ConfigurationTranslatorRepository configurationTranslatorRepository;

	/**
	 * Shared store of full agent configurations by version; the Windows assembler reads it under
	 * its read lock.
	 */
	private EPMAgentConfigurationHolder agentConfigurationHolder;

	/**
	 * Final configuration bytes keyed by agent version plus configId, so endpoints with equal
	 * params reuse one assembled payload.
	 */
	private CacheProvider<EpConfigParamsKey, byte[]> finalAgentConfigCache;
	/**
	 * Enabled-monitors XML keyed only by enabledMonitorsConfigId; the monitor id set is not part
	 * of the key, so a hit returns whatever was stored first for that id.
	 */
	private CacheProvider<Integer,byte []> finalEnabledMonitorsConfigurationCache;
	private AsyncCommHandler asyncCommHandler;
	private EventBus eventBus;

	private WindowsEpConfigurationAssembler windowsEpConfigurationAssembler = new WindowsEpConfigurationAssembler();
	private MacEpConfigurationAssembler macEpConfigurationAssembler = new MacEpConfigurationAssembler();

	public AgentConfigurationManagerImpl(Configurator configurator, AsyncCommHandler asyncCommHandler,
										 ConfigurationTranslatorRepository configurationTranslatorRepository, EventBus eventBus,
										 EPMAgentConfigurationHolder agentConfigurationHolder)
	{
		this.asyncCommHandler = asyncCommHandler;
		this.agentConfigurationHolder = agentConfigurationHolder;
		this.configurator = configurator;

		int finalAgentConfigCacheSize = configurator.getFinalAgentConfigCacheSize();
		// Both caches get the same size from the configurator.
		finalAgentConfigCache = new EHCacheProvider<>("finalConfigBytesCache", finalAgentConfigCacheSize, false, 0);
		finalEnabledMonitorsConfigurationCache = new EHCacheProvider<>("finalEnabledMonitorsConfigurationCache", finalAgentConfigCacheSize, false, 0);
		this.configurationTranslatorRepository = configurationTranslatorRepository;
		this.eventBus = eventBus;
		// Registration comes after every field is assigned, so a NewEPsConfigurationEvent
		// delivered through the bus finds the holder, caches and assemblers in place.
		this.eventBus.register(this);
	}

	@Override
	public Class[] getInterest()
	{
		// Only these two event types are routed to handle(); NewEPsConfigurationEvent instead
		// arrives through the @Subscribe method.
		return new Class[]{NewConfigurationEvent.class, NewEPConfigParamEvent.class};
	}

	@Override
	public void init(EventManager eventManager)
	{
	}

	/**
	 * Starts the task-manager thread before fetching configuration, so queued build tasks have a
	 * consumer. The fetch blocks, and a failure there is rethrown as RuntimeException, which
	 * aborts init.
	 */
	public void init()
	{
        LOG.info("Enter init()::");
		updateEpConfigTaskManager = new UpdateEpConfigTaskManager(configurator);
		Thread updateEpConfigTaskManagerThread = new Thread(updateEpConfigTaskManager, updateEpConfigTaskManager.getClass().getSimpleName());
		updateEpConfigTaskManagerThread.start();
		requestFullAgentConfiguration();
        LOG.info("Exit init()::");
	}

	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
		updateEpConfigTaskManager.pleaseStop();
	}

	@Override
	public void handle(Event event)
	{
		if (event instanceof NewConfigurationEvent)
		{
			handleNewConfigurationEvent((NewConfigurationEvent) event);
		}
		else if (event instanceof NewEPConfigParamEvent)
		{
			handleNewEPConfigParamEvent((NewEPConfigParamEvent) event);
		}
	}

	/**
	 * For each endpoint id in the event, handles only endpoints whose entry is found here; a null
	 * entry is taken as an endpoint managed elsewhere and skipped. Each endpoint is wrapped in its
	 * own try, so one failure is logged and the loop moves on to the rest.
	 */
	@Subscribe
	public void handleNewEPsConfigurationEvent(NewEPsConfigurationEvent newEPsConfigurationEvent)
	{
		LOG.info("Enter handleNewEPsConfigurationEvent()::");
		Map<Integer, AgentEpConfigParams> newEpsConfig = newEPsConfigurationEvent.getEpsConfigParams();
		LOG.info("Got new epConfigParams for the following endpoints (some may be managed by another EPM):\n" + newEpsConfig.keySet());

		for (Integer epId : newEpsConfig.keySet())
		{
			try
			{
				AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(epId);
				if (entry == null)
				{
					if (LOG.isDebugEnabled())
					{
						LOG.debug("Ignoring newEPConfigParams because EP is not in this EPM. epId: G" + epId);
					}
					continue;
				}

				// The map holds AgentEpConfigParams but this path casts to WindowsEpConfigParams;
				// a failed cast lands in the per-endpoint catch below.
				WindowsEpConfigParams epConfigParams = (WindowsEpConfigParams)newEpsConfig.get(epId);
				if (epConfigParams == null)
				{
					LOG.error("newEpConfigParams shouldn't be null. epId: G" + epId);
					continue;
				}

				handleNewEPConfigParam(entry.getAgentContext(), epConfigParams);
			}
			catch (Exception e)
			{
				LOG.error("Failed to handleNewEpConfigParam for EpId: " + epId, e);
			}
		}
		LOG.info("Exit handleNewEPsConfigurationEvent()::");
	}

	/**
	 * Stores the message's agent configuration only when one is present, then always fans out its
	 * per-endpoint params by posting a NewEPsConfigurationEvent back onto the bus.
	 */
	private void handleNewConfigurationEvent(NewConfigurationEvent newConfigurationEvent)
	{
		PublishNewAgentConfigurationMessage newConfigurationMessage = newConfigurationEvent.getConfig();
		LOG.info("Enter handleNewConfigurationEvent()::configVersion:[{}]", newConfigurationMessage.getConfigVersion());
		if (newConfigurationMessage.getAgentConfiguration() != null)
		{
			setNewConfiguration(newConfigurationMessage.getConfigVersion(), newConfigurationMessage.getAgentConfiguration());
		}

		Map<Integer, AgentEpConfigParams> newEpsConfig = newConfigurationMessage.getEpConfigParamsMap(PublishNewAgentConfigurationMessage.AGENTFULL_EP);
		eventBus.post(new NewEPsConfigurationEvent(newEpsConfig));
	}

	/**
	 * Decides per endpoint what to send. It drops the params if the endpoint is in a state outside
	 * the configuration states or already has a newer config version. If the endpoint lacks the
	 * current configuration, it queues a full build; otherwise it sends only the enabled-monitors
	 * list when needed. The incoming params object may be changed here by filling in or replacing
	 * its agent version.
	 */
	private void handleNewEPConfigParam(TcpAgentContext context, WindowsEpConfigParams configParams)
	{
		int epId = context.getEpID();
		String epStateName = context.getStateName();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Handling newEPConfigParam for epId: G" + epId + ", state: " + epStateName +
					", AgentConfigurationVersion: " + configParams.getAgentConfigVersion() + ", configId: " + configParams.getConfigId() + ", agentVersion: " + context.getAgentVersion());
		}

		// The state is checked first, so endpoints mid-handshake or disconnected never reach the
		// version checks.
		if (!isConfigurationRelatedState(epStateName))
		{
			LOG.warn("Handling newEPConfigParam but Not sending configuration to ep because not in the right state. epId: G" + epId + " state: " + epStateName);
			return;
		}

		WindowsEpConfigParams contextConfigParams = context.getConfigParams();
		// Params arriving with no agent version take the context's, so the later comparisons and
		// the cache key have a version to use.
		if (configParams.getAgentVersion() == null)
		{
			configParams.setAgentVersion(context.getAgentVersion());
			LOG.info("Set agentVersion to epId that had no agentVersion. epId, agentVersion: " + epId + ", " + context.getAgentVersion());
		}


		// Older or replayed params are dropped. For example, if the context holds
		// agentConfigVersion 7 and these carry 5, the check is true and nothing is sent.
		if (isAgentUpdatedWithNewerConfiguration(context, configParams))
		{
			LOG.info("AgentConfigVersion with bigger version already sent. ignoring this one. epId: " + epId + ", configParamsAgentConfigVersion: " + configParams.getAgentConfigVersion());
			return;
		}


		/*If the agent doesn't have the current configuration (!isAgentHaveCurrentConfiguration(..)),
            the full configuration is created and sent to it.
         */
		if (!isAgentHaveCurrentConfiguration(context, configParams))
		{
			// The agent may have been upgraded since these params were made; the configuration is
			// built for the version the context now reports, and that version ends up in the cache
			// key.
			boolean isAgentVersionChanged = !context.getAgentVersion().equals(configParams.getAgentVersion());

			if (isAgentVersionChanged)
			{
				LOG.info("Agent version changed for epId: G" + epId + ". Changing configParams version from: " + configParams.getAgentVersion() + ", to: " + context.getAgentVersion());
				configParams.setAgentVersion(context.getAgentVersion());
			}

			if (LOG.isDebugEnabled())
			{
				LOG.debug("Creating configuration to epId: G" + epId + ", new configVersion: " + configParams.getConfigId() + ", agent version: " + configParams.getAgentVersion());
			}
			createConfigurationToEp(epId, configParams);
		}
        /*
        In the case that agent's configuration is up to date - we may still need to send the activation (enabled monitors) list:
          - In the case that the context state is "AwaitingEPConfigurationState" we are sure we need to send the current activation list
          - If the state is not "AwaitingEPConfigurationState" we can still need to send the activation list IF the "current enabled monitors configuration" are different from the "last sent enabled monitors configuration"

         */
		else
		{
			// A missing contextConfigParams makes isEnabledMonitorsModified false, so outside
			// AwaitingEPConfigurationState nothing is sent in that case.
			boolean shouldCreateEnabledMonitors = AwaitingEPConfigurationState.class.getSimpleName().equals(epStateName) || isEnabledMonitorsModified(configParams,contextConfigParams);

			if (shouldCreateEnabledMonitors)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Creating activation list to epId: G" + epId + ", new configVersion: " + configParams.getConfigId() + ", agent version: " + configParams.getAgentVersion());
				}
				createEnabledMonitorsListToEp(epId,configParams);
			}
			else
			{
				LOG.warn("Handling newEPConfigParam but Not sending configuration to ep because nothing changed. epId: G" + epId + ", configVersion: " + configParams.getConfigId() + ", agent version: " +
						configParams.getAgentVersion());
			}
		}


	}


	/**
	 * True only when the context has params and its enabled monitor id set differs, by equals,
	 * from the incoming set.
	 */
	private boolean isEnabledMonitorsModified(WindowsEpConfigParams configParams, WindowsEpConfigParams contextConfigParams)
	{
		return contextConfigParams != null && !contextConfigParams.getEnabledMonitorIds().equals(configParams.getEnabledMonitorIds());
	}

	/**
	 * All three must hold. When nothing has been sent yet, the sent-config check passes. Example:
	 * context configId 4, sent configId 5, incoming 5 gives isSameConfigId false, so a full
	 * configuration is built.
	 */
	private boolean isAgentHaveCurrentConfiguration(TcpAgentContext context, WindowsEpConfigParams configParams)
	{
		boolean isSameConfigId = configParams.getConfigId() == context.getConfigId();
		boolean isSameSentConfigId = context.getSentConfigParams() == null || configParams.getConfigId() == context.getSentConfigParams().getConfigId();
		boolean isSameAgentVersion = configParams.getAgentVersion() == context.getAgentVersion();
		return isSameConfigId && isSameSentConfigId && isSameAgentVersion;
	}

	/**
	 * True if either the applied params or the last-sent params carry a strictly higher
	 * agentConfigVersion; equal versions do not count as newer.
	 */
	private boolean isAgentUpdatedWithNewerConfiguration(TcpAgentContext context, EpConfigParams configParams)
	{
		return (context.getConfigParams() != null && context.getConfigParams().getAgentConfigVersion() > configParams.getAgentConfigVersion())
				||
				(context.getSentConfigParams() != null && context.getSentConfigParams().getAgentConfigVersion() > configParams.getAgentConfigVersion());
	}

	/**
	 * States are matched by comparing the context's state name with the simple class names of the
	 * four allowed state classes.
	 */
	private boolean isConfigurationRelatedState(String epStateName)
	{
		return CommConnectionEstablishedState.class.getSimpleName().equals(epStateName) ||
				ConnectionEstablishedState.class.getSimpleName().equals(epStateName) ||
				AwaitingEPConfigurationState.class.getSimpleName().equals(epStateName) ||
				AwaitingConfigurationErrorsState.class.getSimpleName().equals(epStateName);
	}

	/**
	 * Single-endpoint path from handle(). The entry is looked up again because the endpoint may
	 * have disconnected since the event was raised.
	 */
	private void handleNewEPConfigParamEvent(NewEPConfigParamEvent event)
	{
		int epId = event.getEpConfigParams().getEpId();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("handling newEPConfigParamEvent. epId: G" + epId);
		}

		AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(epId);
		if (entry == null)
		{
			LOG.warn("In handleNewEPConfigParamEvent. Ignoring epNewConfigParam because EP does not exist anymore. epId: " + epId);
			return;
		}

		handleNewEPConfigParam(entry.getAgentContext(), event.getEpConfigParams());
	}

	/**
	 * Template for turning endpoint params into final bytes. It builds the endpoint view, removes
	 * enablement nodes that do not apply to the agent version, and translates with the translator
	 * chosen for that version. Compression comes last, and subclasses supply both the build and
	 * the compression steps.
	 */
	abstract class EpConfigurationAssembler<T extends AgentEpConfigParams>
	{

		protected abstract AgentConfiguration buildEpConfig(T configParams);

		public byte[] assemble(T configParams) throws ConfigurationTranslationException, IOException
		{
			LOG.info("Assembling Agent Configuration:: agentConfigurationVersion: [{}], ConfigId [{}] agent version [{}], initiatingEpId [{}]"
					, new Object[]{configParams.getAgentConfigVersion(), configParams.getConfigId(), configParams.getAgentVersion(),configParams.getEpId()});
			// Start time used for the build-time figure logged after translation; compression time
			// is not included.
			long start = System.currentTimeMillis();

			AgentConfiguration epConfig = buildEpConfig(configParams);

			//cleaning the agent configuration from enablement xml nodes not relevant to this agent version
			epConfig = ConfigCleanersRepository.cleanConfiguration(epConfig,configParams.getAgentVersion());

			ConfigurationTranslator configurationTranslator = configurationTranslatorRepository.getConfigurationTranslator(configParams.getAgentVersion());
			byte[] finalEpConfig = configurationTranslator.translateConfiguration(epConfig,configParams);
			LOG.info("finished building configuration xml,xml size:[{}] , build time [{}] ms", finalEpConfig.length,(System.currentTimeMillis() - start));

			finalEpConfig = compressConfiguration(finalEpConfig);
			LOG.info("compressed configuration xml,xml size:" + finalEpConfig.length);

			return finalEpConfig;
		}

		protected abstract byte[] compressConfiguration(byte[] finalEpConfig) throws IOException;
	}


	/**
	 * Windows payloads are filtered from the shared configuration and zipped.
	 */
	class WindowsEpConfigurationAssembler extends EpConfigurationAssembler<WindowsEpConfigParams>{


		@Override
		protected byte[] compressConfiguration(byte[] finalEpConfig) throws IOException
		{
			finalEpConfig = zipConfig(finalEpConfig);
			return finalEpConfig;
		}

		@Override
		protected AgentConfiguration buildEpConfig(WindowsEpConfigParams configParams)
		{
			// Holds the holder's read lock for the whole copy, so the source configuration cannot
			// be swapped mid-read; the finally block releases it on every exit, including the
			// throw below.
			try{
				agentConfigurationHolder.lockRL();
				AgentConfiguration agentConfiguration = agentConfigurationHolder.getAgentConfiguration(configParams.getAgentConfigVersion());

				// The holder returned a configuration older than the params ask for. For example,
				// params at version 12 against a holder at 11 throw here; buildEpConfiguration
				// catches it, logs it and returns null without caching.
				if (configParams.getAgentConfigVersion() > agentConfiguration.getAgentConfigurationVersion()){
					String msg = "Failing buildEpConfig for epId:"+configParams.getEpId()+",AgentVersion:"+configParams.getAgentVersion()+",ConfigId:"+configParams.getConfigId() + " AgentConfigVersion is :" + configParams.getAgentConfigVersion() + " while latestConfigVersion agentConfigurationHolder is:"+agentConfiguration.getAgentConfigurationVersion()+" this is a result of publish configuration sync issue";
					LOG.error(msg);
					throw new RuntimeException(msg);
				}

				// A new configuration carries the holder's version and gets only monitors with at
				// least one activity enabled for this endpoint.
				AgentConfiguration returnedAgentConfig = new AgentConfiguration(agentConfiguration.getAgentConfigurationVersion());
				if (LOG.isDebugEnabled()){
					LOG.debug("Building epConfig. ConfigId: " + configParams.getConfigId() + ", agentConfigVersion: " + configParams.getAgentConfigVersion());
				}
				for (AgentConfiguration.Monitor monitor : agentConfiguration.getMonitors()){
					AgentConfiguration.Monitor newMonitor = buildMonitor(configParams, monitor);
					if (newMonitor != null){
						if (LOG.isTraceEnabled()){
							LOG.trace("Adding the monitor. epConfigId, monitorId" + configParams.getConfigId() + ", " + newMonitor.id);
						}
						returnedAgentConfig.addMonitor(newMonitor);
					} else {
						if(LOG.isTraceEnabled()){
							LOG.trace("Not Adding the monitor becuase has no activities. epConfigId, monitorId" + configParams.getConfigId() + ", " + monitor.id);
						}
					}
				}
				// Local resources are carried over unfiltered.
				returnedAgentConfig.setLocalResources(agentConfiguration.getLocalResources());
				return returnedAgentConfig;
			}
			finally{
				agentConfigurationHolder.unlockRL();
			}
		}
	}

	/**
	 * Mac payloads start from an empty configuration at the params' version with no monitors, and
	 * are returned uncompressed.
	 */
	class MacEpConfigurationAssembler extends EpConfigurationAssembler<MacEpConfigParams>
	{

		@Override
		protected AgentConfiguration buildEpConfig(MacEpConfigParams configParams)
		{
			return new AgentConfiguration(configParams.getAgentConfigVersion());
		}

		@Override
		protected byte[] compressConfiguration(byte[] finalEpConfig) throws IOException {
			return finalEpConfig;
		}
	}

	/**
	 * Synchronous request for the full configuration during init. Any send failure becomes a
	 * RuntimeException, so init cannot finish without it.
	 */
	private void requestFullAgentConfiguration()
	{
		LOG.info("Enter requestFullAgentConfiguration():: Sending NewAgentConfigurationMessage request to EPM-Services. waiting for response");
        GetAgentConfigurationMessage.Response response;
		try
		{
			GetAgentConfigurationMessage.Request message = new GetAgentConfigurationMessage.Request();
			response = (GetAgentConfigurationMessage.Response) asyncCommHandler.sendRequestAndWait(message);
		}
		catch (Exception e)
		{
			LOG.error("Failed to get initial configuration", e);
            throw new RuntimeException(e);
		}

		LOG.info("Got NewAgentConfigurationMessage response from EPM-Services. AgentConfigurationVersion:[{}] ", response);
		setNewConfiguration(response.getConfigVersion(), response.getAgentConfiguration());
        LOG.info("Exit requestFullAgentConfiguration()::");
	}

	/**
	 * Keeps only strictly newer versions. With the holder at 10, version 10 is ignored and 11
	 * replaces it, so a late or repeated message cannot roll the configuration back.
	 */
	private void setNewConfiguration(int newConfigVersion, AgentConfiguration configuration)
	{
		int oldConfigVersion = agentConfigurationHolder.getLatestVersion();
		if (newConfigVersion > oldConfigVersion)
		{
			agentConfigurationHolder.setNewAgentConfiguration(configuration, newConfigVersion);
			LOG.info("Replaced latest AgentConfiguration. oldConfigVersion: " + oldConfigVersion + " newConfigVersion: " + newConfigVersion);
		}
	}

	/**
	 * Only queues the work; the build runs on the task-manager thread, given this manager, the
	 * endpoint id and the params.
	 */
	public void createConfigurationToEp(int epId, WindowsEpConfigParams configParams)
	{
		updateEpConfigTaskManager.addTask(new CreateConfigurationToEp(this,epId,configParams));
	}

	/**
	 * Runs on the caller's thread and sends the event with null configBytes, so only the
	 * enabled-monitors list goes out.
	 */
	@Override
	public void createEnabledMonitorsListToEp(int epId,WindowsEpConfigParams configParams)
	{
		byte[] enabledMonitorsConfiguration = buildEnabledMonitorsConfiguration(configParams.getEnabledMonitorsConfigId(),configParams.getEnabledMonitorIds());
		sendEpConfigurationReadyEventToAgentContext(epId, configParams, null, enabledMonitorsConfiguration);
	}

	/**
	 * Cache lookup only: never assembles, and returns null when no payload was built for this
	 * agent version and configId.
	 */
	@Override
	public byte[] getEpConfiguration(KnownNames.AGENT_VERSION agent_version, int configId)
	{
		LOG.trace("Enter getEpConfiguration()::[{}],configId[{}]",new Object[]{agent_version,configId});
		EpConfigParamsKey configKey = new EpConfigParamsKey(agent_version, configId);
		byte [] configBytes = finalAgentConfigCache.get(configKey);
		if (LOG.isTraceEnabled()){
			LOG.trace("Exit getEpConfiguration():: epConfigFound[{}]",!ArrayUtils.isEmpty(configBytes));
		}
		return configBytes;
	}





	@Override
	public byte[] getEnabledMonitorsConfiguration(int enabledMonitorsConfigId)
	{
		return finalEnabledMonitorsConfigurationCache.get(enabledMonitorsConfigId);
	}



	/**
	 * Returns the cached XML for this id, or assembles and caches it. If assembly fails, the error
	 * is logged, null is returned and nothing is cached, so the next call tries again.
	 */
	@Override
	public byte[] buildEnabledMonitorsConfiguration(int enabledMonitorsConfigId, SortedSet<Integer> enabledMonitorIds)
	{
		if (LOG.isTraceEnabled()){
			LOG.trace("Enter buildEnabledMonitorsConfiguration()::enabledMonitorsConfigId[{}],enabledMonitorIds[{}]",enabledMonitorsConfigId,enabledMonitorIds);
		}
		byte [] config = finalEnabledMonitorsConfigurationCache.get(enabledMonitorsConfigId);
		if (config == null){
			LOG.info("enabledMonitorsConfigId[{}], enabledMonitorIds[{}] not in cache going to assemble",enabledMonitorsConfigId,enabledMonitorIds);
			try {
				config = assembleEnabledMonitorsConfiguration(enabledMonitorIds);
				LOG.info("setting assembled enabledMonitorsConfig to cache");
				finalEnabledMonitorsConfigurationCache.put(enabledMonitorsConfigId,config);
			} catch (Exception e) {
				LOG.error("failed to buildEnabledMonitorsConfiguration with enabledMonitorsConfigId["+enabledMonitorsConfigId+",enabledMonitorIds:"+enabledMonitorIds,e);
			}
		} 

		LOG.trace("Exit buildEnabledMonitorsConfiguration()::");
		return config;
	}

	/**
	 * Produces a Parameters root holding one EnabledMonitors element whose ids attribute lists the
	 * sorted ids. The result is the raw XML bytes, not zipped like the full configuration.
	 */
	private byte [] assembleEnabledMonitorsConfiguration(SortedSet<Integer> enabledMonitorIds) throws Exception
	{
		LOG.trace("Enter assembleEnabledMonitorsConfiguration()::{}", enabledMonitorIds);
		Document specialConfigXml = XMLUtil.createEmptyDocument();
		Element parameters = specialConfigXml.createElement("Parameters");
		specialConfigXml.appendChild(parameters);
		Element enabledMonitors = specialConfigXml.createElement("EnabledMonitors");
		parameters.appendChild(enabledMonitors);
		enabledMonitors.setAttribute("ids", ToStringUtils.collectionToSimpleString(enabledMonitorIds));

		if (LOG.isDebugEnabled()){
			LOG.debug("the additional XML sent to the agent in the OutgoingConfigurationMessage is : " + ToStringUtils.getDocumentString(specialConfigXml));
		}

		byte [] config = DomUtils.getByteArrayFromDoc(specialConfigXml);
		LOG.trace("Exit assembleEnabledMonitorsConfiguration()::");
		return config;
	}

	/**
	 * Cache-or-build for the full payload. Agents that report Windows use the Windows assembler;
	 * every other version is cast to MacEpConfigParams. Any Throwable during assembly is logged
	 * and null is returned with nothing cached, so a later request rebuilds.
	 */
	@Override
	public byte[] buildEpConfiguration(AgentEpConfigParams configParams)
	{
		if (LOG.isTraceEnabled()){
			LOG.trace("Enter buildEpConfiguration()::configId[{}]",configParams.getConfigId());
		}
		EpConfigParamsKey configKey = new EpConfigParamsKey(configParams.getAgentVersion(),configParams.getConfigId());
		byte [] configBytes = finalAgentConfigCache.get(configKey);

		if (configBytes == null){
			LOG.info("EpConfig is NOT in cache. epConfigKey:[{}] Assembling epConfig", configKey);

			try{
				if (configParams.getAgentVersion().isWindowsAgent()){
					configBytes = windowsEpConfigurationAssembler.assemble((WindowsEpConfigParams)configParams);
				} else {
					configBytes = macEpConfigurationAssembler.assemble((MacEpConfigParams)configParams);
				}
				// Only successful assemblies reach the cache; size is bounded by the configured
				// cache size.
				finalAgentConfigCache.put(configKey, configBytes);
				LOG.info("Assembled final configBytes and put in cache. epConfigKey:[{}], cacheSize:[{}] ", configKey,finalAgentConfigCache.size());
			}
			catch (Throwable t){
				LOG.error("Failed To assemble Configuration. epConfigVersion: " + configParams.getConfigId(),t);
			}
		} else {
			if (LOG.isDebugEnabled()){
				LOG.debug("EpConfig exist in cache. epConfigKey:[{}], cacheSize:[{}] ", configKey, finalAgentConfigCache.size());
			}
		}
		LOG.trace("Exit getEpConfiguration()::");
		return configBytes;
	}


	/**
	 * Build step for queued work. Both payloads are built, but the event is sent only when the
	 * full configuration exists; a null enabled-monitors payload is still passed along.
	 */
	protected void createConfigurationToEpSync(int epId, WindowsEpConfigParams configParams)
	{
		LOG.trace("Enter createConfigurationToEpSync()::epId[{}]",epId);
		byte[] configBytes = buildEpConfiguration(configParams);
		byte [] enabledMonitorsConfiguration = buildEnabledMonitorsConfiguration(configParams.getEnabledMonitorsConfigId(), configParams.getEnabledMonitorIds());

		if (configBytes != null)
		{
			sendEpConfigurationReadyEventToAgentContext(epId, configParams, configBytes,enabledMonitorsConfiguration);
		}
		else
		{
			LOG.error("failed to get configuration for epId[{}]",epId);
		}
		LOG.trace("Exit createConfigurationToEpSync()::");
	}

	/**
	 * Always resolves against the latest configuration version in the holder.
	 */
	@Override
	public Integer getGenActivityIdForMonitorId(int monitorId)
	{
		return agentConfigurationHolder.getGenActivityIdForMonitorId(monitorId, agentConfigurationHolder.getLatestVersion());
	}


	@Override
	public AgentConfigurationActivityMonitoredAttributes getAttributeIdsForActivity(int activityId, KnownNames.AGENT_VERSION agentVersion)
	{
		// The latest version is read only for the error log. Any exception from the holder is
		// logged and reported to the caller as null.
		int agentConfigLatestVersion = agentConfigurationHolder.getLatestVersion();
		try {

			return agentConfigurationHolder.getAttributeIdsForActivity(activityId,agentVersion);
		} catch (Exception e) {
			LOG.error("Error getting attribute Ids for activityId: "+activityId+", agentVersion: "+agentVersion +", agentConfigLatestVersion: "+agentConfigLatestVersion,e);
			return null;
		}

    }

	/**
	 * Wraps the bytes as a single zip entry named config.xml. Closing the stream finishes the
	 * archive before the buffer is read; reading earlier would return an incomplete zip.
	 */
	private byte[] zipConfig(byte[] config) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
        ZipEntry zipEntry = new ZipEntry("config.xml");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(config);
        zipOutputStream.flush();
        zipOutputStream.close();
        return baos.toByteArray();
	}

	/**
	 * Looks the endpoint up again because it may have gone away while the task was queued; in that
	 * case the payload is dropped with a warning. Otherwise the event is handed straight to the
	 * context on the current thread.
	 */
	private void sendEpConfigurationReadyEventToAgentContext(int epId, WindowsEpConfigParams configParams, byte[] configBytes,byte [] enabledMonitors)
	{
		AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(epId);
		if (entry == null)
		{
			LOG.warn("Can't pass EpConfigurationReadyEvent to EP. TcpAgentContext does not exist anymore. epId: G" + epId);
			return;
		}

		EpConfigurationReadyEvent event = new EpConfigurationReadyEvent(epId,configBytes, configParams,configParams.getEnabledMonitorsConfigId(),enabledMonitors);
		TcpAgentContext context = entry.getAgentContext();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Sending EpConfigurationReadyEvent to ep: G" + epId + ". ep state: " + context.getStateName() + ", epConfigParams: " + configParams);
		}
		context.handle(event);
	}

	/**
	 * Copies a monitor and keeps only activities enabled in the params. General activities are not
	 * kept as activities; their attributes, contextuals and statics are appended to the monitor's
	 * own lists. Returns null when no activity is enabled, so the caller leaves the monitor out.
	 * Example: with activities A (general) and B both enabled, A's items join the monitor's lists
	 * and B is the only activity.
	 */
	private AgentConfiguration.Monitor buildMonitor(WindowsEpConfigParams configParams, AgentConfiguration.Monitor monitor)
	{
		boolean addMonitor = false;
		AgentConfiguration.Monitor newMonitor = new AgentConfiguration.Monitor(monitor.id, monitor.getAccountId(),monitor.name, monitor.getMonitorType());
		newMonitor.setMonitorConfiguration(monitor.getMonitorConfiguration());

		if (LOG.isTraceEnabled()){
			LOG.trace("Building monitor. epConfigId, monitorId" + configParams.getConfigId() + ", " + newMonitor.id);
		}

		List<AgentConfiguration.Activity> newActivities = new ArrayList<AgentConfiguration.Activity>();

		for (AgentConfiguration.Activity activity : monitor.getActivities()){
			// check if activity is enabled
			if (configParams.containsActivity(activity.getId())){
				addMonitor = true;
				if (LOG.isTraceEnabled()){
					LOG.trace("Adding activity. epConfigId, activityId "+ configParams.getConfigId() +", "+ activity.id);
				}
				AgentConfiguration.Activity newActivity = buildActivity(newMonitor, activity);
				if (newActivity.isGeneral()){
					// Each merge builds a new list from the monitor's current items plus the
					// activity's, then sets it, instead of adding to the list the getter returned.
					List<AgentConfiguration.Attribute> generalActivityAttributes = new ArrayList<AgentConfiguration.Attribute>(newMonitor.getAttributes());
					generalActivityAttributes.addAll(newActivity.getAttributes());
					newMonitor.setAttributes(generalActivityAttributes);

					List<AgentConfiguration.Contextual> generalActivityContextuals = new ArrayList<AgentConfiguration.Contextual>(newMonitor.getContextuals());
					generalActivityContextuals.addAll(newActivity.getContextuals());
					newMonitor.setContextuals(generalActivityContextuals);

					List<AgentConfiguration.DynamicLocalResource> generalActivityStatics = new ArrayList<AgentConfiguration.DynamicLocalResource>(newMonitor.getStatics());
					generalActivityStatics.addAll(newActivity.getStatics());
					newMonitor.setStatics(generalActivityStatics);

				} else {
					newActivities.add(newActivity);
				}
			}
		}
		newMonitor.setActivities(newActivities);
		return addMonitor ? newMonitor : null;
	}

	/**
	 * Copy of an activity re-parented to the new monitor, keeping its id, name, configuration,
	 * general flag and its attribute, contextual and static lists.
	 */
	private AgentConfiguration.Activity buildActivity(AgentConfiguration.Monitor monitor, AgentConfiguration.Activity activity){
		AgentConfiguration.Activity newActivity = new AgentConfiguration.Activity(activity.id, activity.name, activity.getConfiguration(), monitor);
		newActivity.general = activity.general;

		newActivity.setAttributes(activity.getAttributes());
		newActivity.setContextuals(activity.getContextuals());
		newActivity.setStatics(activity.getStatics());
		return newActivity;
	}

}
