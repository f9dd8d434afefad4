/*
 * Keeps the server DA configuration and each mobile device's configuration current, and builds the
 * per-collector configurations sent to data collectors. init() registers on the EventBus, fetches
 * the full agent configuration with a blocking request, and applies it to the DA. Three handlers
 * are registered on the bus: a published agent configuration (DA update and per-device
 * parameters), a change in general-settings parameters (rebuild every device), and a
 * single-collector update request. currentMobileConfiguration and per-device configuration changes
 * are made under the write lock, while collector builds take the read lock. Every built collector
 * configuration is also stored in a concurrent cache keyed by its configuration hash, which
 * getConfigurationByHashCode reads without locking.
 */
package com.evvirex.mdg.configuration;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTransformer;
import com.evvirex.common.agent.configuration.EpConfigParams;
import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.agent.configuration.MobileEpConfigParams;
import com.evvirex.common.messages.epmservices.GetAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.mdg.DeviceContext;
import com.evvirex.mdg.DeviceContextManager;
import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.DataCollectorManager;
import com.evvirex.mdg.jda.DA;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class MobileDeviceConfigurationManager implements DeviceConfigurationManager {

    private static final Logger LOG = LoggerFactory.getLogger(MobileDeviceConfigurationManager.class);

    private AsyncCommHandler asyncCommHandler;

    private DA da;

    private AgentConfigurationTransformer<ServerDAConfiguration> agentConfigurationTransformer;

    private EventBus eventBus;

    /**
     * This is null until init() runs. After that it is replaced only by updateMobileConfiguration,
     * which runs under the write lock.
     */
    private ServerDAConfiguration currentMobileConfiguration;

    private ReadWriteLock configurationLock = new ReentrantReadWriteLock();

    private DeviceContextManager deviceContextManager;

    private DataCollectorManager dataCollectorManager;

    private DeviceConfigurationManagerConfiguration configurationManagerConfiguration;

    private DataCollectorConfigurationParamsDAO dataCollectorConfigurationParamsDAO;

    /**
     * Pre-built configurations for the Active and Stopped modes, each with the default log level.
     * They are written only in the constructor and read under the read lock.
     */
    private Map<AgentConfigurationMode, MobileDeviceConfiguration> mobileSaaSDeviceConfigurations = new HashMap<>();

    /**
     * Every buildDataCollectorConfiguration call stores its result here. A later configuration
     * with the same hash overwrites the earlier entry, and entries are never removed.
     */
    private Map<Integer,DataCollectorConfiguration> dataCollectorConfigurationCache = new ConcurrentHashMap<>();

    public MobileDeviceConfigurationManager(AsyncCommHandler asyncCommHandler, DA da,
                                            AgentConfigurationTransformer<ServerDAConfiguration> agentConfigurationTransformer,
                                            EventBus eventBus, DeviceContextManager deviceContextManager,
                                            DeviceConfigurationManagerConfiguration configurationManagerConfiguration,
                                            DataCollectorConfigurationParamsDAO dataCollectorConfigurationParamsDAO) {
        this.asyncCommHandler = asyncCommHandler;
        this.da = da;
        this.agentConfigurationTransformer = agentConfigurationTransformer;
        this.eventBus = eventBus;
        this.deviceContextManager = deviceContextManager;
        this.configurationManagerConfiguration = configurationManagerConfiguration;
        this.dataCollectorConfigurationParamsDAO = dataCollectorConfigurationParamsDAO;
        // pre-building mobile device configurations
        mobileSaaSDeviceConfigurations.put(AgentConfigurationMode.Active, buildMobileDeviceConfiguration(AgentConfigurationMode.Active));
        // These are built in the constructor, before dataCollectorManager is set. That is possible
        // because the mode-only builder uses no collaborators.
        mobileSaaSDeviceConfigurations.put(AgentConfigurationMode.Stopped, buildMobileDeviceConfiguration(AgentConfigurationMode.Stopped));
    }

    /**
     * Spring setter injection. It must be done before any event triggers
     * updateMobileDevicesConfiguration, which calls dataCollectorManager.
     */
    @Required
    public void setDataCollectorManager(DataCollectorManager dataCollectorManager) {
        this.dataCollectorManager = dataCollectorManager;
    }

    /**
     * If the initial configuration cannot be fetched, the RuntimeException from
     * initCurrentMobileConfiguration escapes. In that case configureDa is never reached.
     */
    public void init(){
        LOG.trace("Enter init()::");
        eventBus.register(this);
        initCurrentMobileConfiguration();
        configureDa();
        LOG.trace("Exit init()::");
    }

    private void configureDa() {
        try {
            // Any exception from the DA is logged and swallowed. Callers therefore keep the new
            // currentMobileConfiguration even if the DA rejected it.
            da.configure(currentMobileConfiguration);
        } catch (Exception e) {
            LOG.error("failed to update mobile configuration",e);
        }
    }

    /**
     * Only a strictly higher version is considered. For example, with current version 5, a
     * published 5 is ignored, while a 6 is transformed and compared by configuration hash. If the
     * hashes match, nothing is replaced and the current version stays 5. The method returns true
     * only when the configuration was replaced. If the transform throws, the method returns false.
     */
    private boolean updateMobileConfiguration(AgentConfiguration agentConfiguration, int configurationVersion) {
        LOG.info("Enter updateDAConfiguration():: agentConfiguration {} , configurationVersion {}",agentConfiguration,configurationVersion);
        boolean isConfigurationChanged = false;
        try {
            boolean isNewerConfiguration = configurationVersion > currentMobileConfiguration.getVersion();
            if (isNewerConfiguration) {
                LOG.info("Start Processing Configuration");
                ServerDAConfiguration newMobileConfiguration = agentConfigurationTransformer.transform(agentConfiguration,configurationVersion);
                LOG.debug("new mobile configuration {}",newMobileConfiguration);
                // A null current configuration always counts as changed. Otherwise equality here
                // means equal configuration hashes only.
                isConfigurationChanged = !isEqualMobileConfiguration(currentMobileConfiguration,newMobileConfiguration);
                if(isConfigurationChanged){
                    LOG.info("Mobile Configuration was changed");
                    currentMobileConfiguration = newMobileConfiguration;
                    configureDa();
                }
            } else {
                LOG.info("Published configuration (version [{}]) is older than current configuration (version [{}]", configurationVersion, currentMobileConfiguration.getVersion());
            }
        } catch (Exception e) {
            LOG.error("Failed to update mobile configuration " + agentConfiguration, e);
        }
        LOG.info("Exit updateMobileConfiguration():: {}",isConfigurationChanged);
        return isConfigurationChanged;
    }

    @Override
    public DataCollectorConfiguration getConfigurationByHashCode(int configurationHashCode){
        // This returns null when no collector configuration with that hash has been built in this
        // process.
        return dataCollectorConfigurationCache.get(configurationHashCode);
    }

    @Override
    public DataCollectorConfiguration getMobileSaasDataCollectorConfiguration(DataCollectorKey key, AgentConfigurationMode dataCollectorMode) {
        configurationLock.readLock().lock();
        try {
            MobileDeviceConfiguration mobileDeviceConfiguration = mobileSaaSDeviceConfigurations.get(dataCollectorMode);
            return buildDataCollectorConfiguration(key, mobileDeviceConfiguration);
        } finally {
            configurationLock.readLock().unlock();
        }
    }

    @Subscribe
    public void handleUpdateDataCollectorWithConfigurationRequest(UpdateDataCollectorWithConfigurationRequest request){
        LOG.trace("Enter handleUpdateDataCollectorWithConfigurationRequest():: {}",request);
        DataCollectorContext dataCollectorContext = request.getDataCollectorContext();
        // The read lock keeps this build from interleaving with a writer that is replacing device
        // configurations.
        configurationLock.readLock().lock();
        try {
            MobileDeviceConfiguration mobileDeviceConfiguration = dataCollectorContext.getMobileDeviceContext().getDeviceConfiguration();
            if (mobileDeviceConfiguration == null) {
                // The collector's configuration is left as is. Per the log text, cleanup is
                // expected to come from the context's timeout.
                LOG.warn("MobileDeviceConfiguration is not found on context [{}] , waiting until context will be cleaned by timeout",dataCollectorContext);
            } else {
                DataCollectorConfiguration dataCollectorConfiguration = buildDataCollectorConfiguration(dataCollectorContext.getKey(), mobileDeviceConfiguration);
                dataCollectorContext.updateConfiguration(dataCollectorConfiguration);
            }
        } finally {
            configurationLock.readLock().unlock();
        }
        LOG.trace("Exit handleUpdateDataCollectorWithConfigurationRequest()::");
    }

    private MobileDeviceConfiguration buildMobileDeviceConfiguration(EpConfigParams epConfigParams){
        LOG.trace("Enter buildMobileDeviceConfiguration():: {} ", epConfigParams);
        // The state is read from the operational parameters. If AGENT_STATE is missing, agentState
        // is null and the next line throws; the per-epId catch in updateMobileDevicesConfiguration
        // absorbs that. A missing log level is passed on as null.
        AgentState agentState = (AgentState)epConfigParams.getOperationalParams().get(EpOperationalParam.AGENT_STATE);
        AgentLogLevel logLevel = (AgentLogLevel)epConfigParams.getOperationalParams().get(EpOperationalParam.AGENT_LOG_LEVEL);
        LOG.trace("Exit buildMobileDeviceConfiguration()::");
        return new MobileDeviceConfiguration(agentState.getAgentConfigurationMode(),logLevel);
    }

    private MobileDeviceConfiguration buildMobileDeviceConfiguration(AgentConfigurationMode mode){
        return new MobileDeviceConfiguration(mode, AgentLogLevel.Default);
    }

    private DataCollectorConfiguration buildDataCollectorConfiguration(DataCollectorKey dataCollectorKey, MobileDeviceConfiguration deviceConfiguration) {
        LOG.trace("Enter buildDataCollectorConfiguration():: {}", dataCollectorKey);
        AgentConfigurationMode dataCollectorState = deviceConfiguration.getDataCollectorsMode();

        // Only Active is overridden. For example, an Active device whose collector's package is in
        // the rejected list is configured as Stopped, while a Stopped device stays Stopped
        // whatever its package.
        boolean stopCollectorFromConfigurationFile = AgentConfigurationMode.Active.equals(dataCollectorState) && shouldStopCollectorsFromPackage(dataCollectorKey);
        if(stopCollectorFromConfigurationFile) {
            LOG.info("Device [{}] is in Active mode but package is in rejected package list , collector will be configured in stop mode",dataCollectorKey);
            dataCollectorState = AgentConfigurationMode.Stopped;
        }

        // General settings come from the DAO per account, capabilities and package. This is why a
        // parameter-change event must rebuild every collector.
        Map<String, String> generalSettings =  dataCollectorConfigurationParamsDAO.getGeneralSettings(dataCollectorKey.getAccountId(),
                dataCollectorKey.getCollectorCapabilities(), dataCollectorKey.getApplicationPackageName());
        List<String> includeEvents = da.getWhiteListConfiguration(dataCollectorKey.getApplicationPackageName());

        DataCollectorConfiguration dataCollectorConfiguration = new DataCollectorConfiguration(dataCollectorState, deviceConfiguration.getLogLevel(),
                generalSettings,includeEvents);
        // This is a side effect of every build, including read-locked ones. That is why the cache
        // is a ConcurrentHashMap.
        dataCollectorConfigurationCache.put(dataCollectorConfiguration.configurationHash(), dataCollectorConfiguration);
        LOG.trace("Exit buildDataCollectorConfiguration():: {}", dataCollectorConfiguration);
        return dataCollectorConfiguration;
    }

    private boolean shouldStopCollectorsFromPackage(DataCollectorKey dataCollectorKey) {
        LOG.trace("Enter shouldStopCollectorsFromPackage():: [{}]", dataCollectorKey);
        // This is an exact, case-sensitive match of the package name against the configured set.
        boolean shouldStop = this.configurationManagerConfiguration.getRejectedPkgNames().contains(dataCollectorKey.getApplicationPackageName());
        if(LOG.isTraceEnabled()) {
            LOG.trace("Exit shouldStopCollectorsFromPackage()::[{}]",shouldStop);
        }
        return shouldStop;
    }

    @Subscribe
    public void handlePublishNewAgentConfigurationMessage(PublishNewAgentConfigurationMessage msg) {
        LOG.info("Enter handlePublishNewAgentConfigurationMessage():: config version {}", msg.getConfigVersion());
        // The write lock is held across both the DA update and the per-device refresh, so
        // collector builds on other threads wait until both are done.
        configurationLock.writeLock().lock();
        try {
            boolean isConfigurationModified = false;
            if (msg.getAgentConfiguration() != null) {
                 // When the message carries no agent configuration, only the per-device parameters
                 // are applied and the DA is untouched.
                 isConfigurationModified = updateMobileConfiguration(msg.getAgentConfiguration(), msg.getConfigVersion());
            }
            // A changed DA configuration sets refreshAllDevices, so every device's collectors are
            // rebuilt, not just the devices listed in the message.
            updateMobileDevicesConfiguration(msg.getEpConfigParamsMap(PublishNewAgentConfigurationMessage.MOBILE),isConfigurationModified);
        } finally {
            configurationLock.writeLock().unlock();
        }
        LOG.info("Exit handlePublishNewAgentConfigurationMessage()::");
    }

    @Subscribe
    public void handleDataCollectorConfigurationParamsChangeEvent(DataCollectorConfigurationParamsChangeEvent event){
        LOG.info("Enter handleDataCollectorConfigurationParamsChangeEvent()::");
        configurationLock.writeLock().lock();
        try {
            // The map is empty, so no device configuration changes, but all collectors are rebuilt
            // to pick up the new general settings.
            updateMobileDevicesConfiguration(Collections.EMPTY_MAP, true);
        } finally {
            configurationLock.writeLock().unlock();
        }
        LOG.info("Exit handleDataCollectorConfigurationParamsChangeEvent()::");
    }

    /**
     * update collectors configuration for devices that changed their epConfigParams
     * update collectors configuration for all the device if refresh all devices is true
     */
    private void updateMobileDevicesConfiguration(Map<Integer,MobileEpConfigParams> epConfigParamsMap,boolean refreshAllDevices){
        // This runs in two phases. First, each listed epId that maps to a device context gets a
        // new device configuration. Then every collector of the selected devices gets a rebuilt
        // configuration.
        LOG.info("Enter updateMobileDevicesConfiguration()::");
        List<DeviceContext> deviceContextToUpdate = new ArrayList<>();

        if(epConfigParamsMap != null && !epConfigParamsMap.isEmpty()){
            LOG.info("Checking configuration update for {} devices",epConfigParamsMap.size());
            for (Map.Entry<Integer, MobileEpConfigParams> configParamsEntry : epConfigParamsMap.entrySet()) {
                Integer epId = configParamsEntry.getKey();
                try {
                    DeviceContext deviceContext = deviceContextManager.getDeviceContextByEPId(epId);
                    // epIds with no device context are skipped without error.
                    if (deviceContext != null) { // means this is mobile device configuration params
                        if(LOG.isDebugEnabled()) {
                            LOG.debug("epID {} is mobile device {}", epId, deviceContext);
                        }
                        MobileDeviceConfiguration newMobileDeviceConfiguration = buildMobileDeviceConfiguration(configParamsEntry.getValue());
                        deviceContext.setDeviceConfiguration(newMobileDeviceConfiguration);
                        deviceContextToUpdate.add(deviceContext);
                    }
                } catch (Exception e) {
                    // A failure for one epId is logged and the loop goes on with the rest, so that
                    // device is neither updated nor queued.
                    LOG.error("Failed to update configuration from epId - " + epId,e);
                }
            }
            LOG.info("mobile device configuration was modified for {} devices", deviceContextToUpdate.size());
        }
        if(refreshAllDevices) {
            // This replaces the list gathered above, so the collectors rebuilt are exactly those
            // of getAllDeviceContext().
            deviceContextToUpdate = deviceContextManager.getAllDeviceContext();
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("updating data collectors configuration for {} devices",deviceContextToUpdate.size());
        }

        for (DeviceContext deviceContext : deviceContextToUpdate) {
            // Separate catches per device and per collector ensure that one failing collector or
            // device does not stop the rest from being updated.
            try{
                MobileDeviceConfiguration mobileDeviceConfiguration = deviceContext.getDeviceConfiguration();
                List<DataCollectorContext> dataCollectors = dataCollectorManager.getDataCollectorContextsByDeviceId(deviceContext.getAccountId(), deviceContext.getDeviceId());
                for (DataCollectorContext dataCollector : dataCollectors) {
                    try {
                        // If the device has no configuration, this throws NullPointerException.
                        // The per-collector catch just below logs it.
                        DataCollectorConfiguration dataCollectorConfiguration = buildDataCollectorConfiguration(dataCollector.getKey(), mobileDeviceConfiguration);
                        LOG.debug("Updating configuration for data collector {}", dataCollector);
                        dataCollector.updateConfiguration(dataCollectorConfiguration);
                    } catch (Exception e) {
                        LOG.error("failed to update configuration for data collector : " + dataCollector,e);
                    }
                }
            } catch (Exception e){
                LOG.error("failed to update configuration for device: " + deviceContext, e);
            }
        }

        LOG.info("Exit updateMobileDevicesConfiguration()::");
    }

    private boolean isEqualMobileConfiguration(ServerDAConfiguration currentMobileConfiguration, ServerDAConfiguration newMobileConfiguration) {
        LOG.trace("Enter isEqualMobileConfiguration()::");
        boolean isEqual;
        if (currentMobileConfiguration == null) {
            LOG.trace("currentMobileConfiguration is null");
            isEqual = false;
        } else {
            int currentConfigurationHash = currentMobileConfiguration.getConfigurationHash();
            int newConfigurationHash = newMobileConfiguration.getConfigurationHash();
            LOG.trace("currentConfigurationHash {} newMobileConfigurationHash {}", currentConfigurationHash, newConfigurationHash);
            // Only the configuration hashes are compared. Two configurations with equal hashes are
            // treated as equal whatever their contents.
            isEqual = currentConfigurationHash == newConfigurationHash;
        }
        LOG.trace("Exit isEqualMobileConfiguration():: {}", isEqual);
        return isEqual;
    }

    private void initCurrentMobileConfiguration() {
        LOG.info("Enter initCurrentMobileConfiguration()::");
        Pair<AgentConfiguration,Integer> fullAgentConfiguration = getFullAgentConfiguration();
        if (fullAgentConfiguration != null) {
            currentMobileConfiguration = agentConfigurationTransformer.transform(fullAgentConfiguration.getFirst(),fullAgentConfiguration.getSecond());
            LOG.info("currentMobileConfiguration {}",currentMobileConfiguration);
            LOG.info("Exit initCurrentMobileConfiguration()::");
        } else {
            // A null pair means the request got no response. Startup fails here instead of running
            // without a DA configuration.
            throw new RuntimeException("failed to get mobile configuration from epm services");
        }
    }

    private Pair<AgentConfiguration,Integer> getFullAgentConfiguration(){
        LOG.info("Enter getFullAgentConfiguration()::");
        Pair<AgentConfiguration, Integer> fullAgentConfigurationData = null;
        try {
            GetAgentConfigurationMessage.Request message = new GetAgentConfigurationMessage.Request();
            // The calling thread blocks until the response arrives. A null response is logged and
            // turned into a null pair for the caller.
            GetAgentConfigurationMessage.Response response = (GetAgentConfigurationMessage.Response) asyncCommHandler.sendRequestAndWait(message);
            if(response != null) {
                fullAgentConfigurationData = new Pair(response.getAgentConfiguration(), response.getConfigVersion());
            } else {
                LOG.warn("failed to get FullAgentConfiguration, configuration response is null");
            }
        } catch (Exception e) {
            LOG.error("Failed to get initial configuration", e);
            // Communication failures are rethrown unchecked, so init() fails in this case too.
            throw new RuntimeException(e);
        }
        LOG.info("Exit getFullAgentConfiguration():: {}", fullAgentConfigurationData);
        return fullAgentConfigurationData;
    }

    /**
     * Supplies the package names whose collectors are forced into Stopped mode while their device
     * is Active.
     */
    public interface DeviceConfigurationManagerConfiguration {

        Set<String> getRejectedPkgNames();

    }

    /**
     * Maps a device id to its mobile configuration in a plain HashMap, which is not synchronized.
     * A new configuration for the same id replaces the old one.
     */
    class ConfigurationCache {
        private Map<String, MobileDeviceConfiguration> deviceConfigurations = new HashMap<>();

        public void update(String deviceId, MobileDeviceConfiguration deviceConfiguration) {
            deviceConfigurations.put(deviceId, deviceConfiguration);
        }

        public List<String> getAllDeviceIds() {
            // This returns a copy of the keys, so callers can iterate over it while entries are
            // added or removed.
            return new ArrayList<>(deviceConfigurations.keySet());
        }

        public void remove(String deviceId) {
            deviceConfigurations.remove(deviceId);
        }

        public MobileDeviceConfiguration getMobileDeviceConfiguration(String deviceId) { return deviceConfigurations.get(deviceId); }

    }

}
