/*
 * Keeps the DA configured with the agent configuration held by the EPM services. init registers
 * this object on the event bus and then, under the write lock, fetches the full configuration with
 * a blocking request, transforms it and hands it to the DA. Later
 * PublishNewAgentConfigurationMessage events reach handlePublishNewAgentConfigurationMessage,
 * which takes the same write lock and applies only a newer version whose configuration hash
 * differs from the stored one. Both paths share currentMacDAConfiguration, so init must have
 * stored a configuration before publish events can be applied.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTransformer;
import com.evvirex.common.messages.epmservices.GetAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.mdg.jda.DA;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAgentConfigurationManager {

    private static Logger LOG = LoggerFactory.getLogger(MacAgentConfigurationManager.class);

    private AsyncCommHandler asyncCommHandler;
    private DA da;
    private AgentConfigurationTransformer<ServerDAConfiguration> agentConfigurationTransformer;
    private EventBus eventBus;
    /**
     * Last configuration loaded or applied to the DA; it is read and replaced only while the write
     * lock is held.
     */
    private ServerDAConfiguration currentMacDAConfiguration;
    /**
     * Only the write lock is taken in this class, so init and the event handler run one at a time.
     */
    private ReadWriteLock configurationLock = new ReentrantReadWriteLock();

    /**
     * Only stores the collaborators; no events arrive and no configuration is loaded until init is
     * called.
     */
    public MacAgentConfigurationManager(AsyncCommHandler asyncCommHandler, DA da, AgentConfigurationTransformer<ServerDAConfiguration> agentConfigurationTransformer, EventBus eventBus) {
        this.da = da;
        this.agentConfigurationTransformer = agentConfigurationTransformer;
        this.eventBus = eventBus;
        this.asyncCommHandler = asyncCommHandler;
    }

    public void init() {
        LOG.trace("Enter init()::");
        // Registration comes before the lock is taken, so an event delivered meanwhile waits on
        // the write lock.
        eventBus.register(this);
        configurationLock.writeLock().lock();
        try {
            // A RuntimeException from loading leaves init before configureDa runs; the finally
            // block still releases the lock.
            initCurrentMacDAConfiguration();
            configureDa();
        } finally {
            configurationLock.writeLock().unlock();
        }
        LOG.trace("Exit init()::");
    }

    /**
     * DA exceptions are logged and swallowed, so init carries on with the stored configuration.
     */
    private void configureDa() {
        try {
            da.configure(currentMacDAConfiguration);
        } catch (Exception e) {
            LOG.error("failed to update mobile configuration", e);
        }
    }

    /**
     * updates the mobile DA's configuration
     * @param agentConfiguration configuration data
     * @param configurationVersion config version
     * @return true if configuration was actually changed since the last update, false otherwise
     */
    private boolean updateMacDAConfiguration(AgentConfiguration agentConfiguration, int configurationVersion) {
        LOG.info("Enter updateMacAgentConfiguration()::  configurationVersion {}", configurationVersion);
        boolean isConfigurationChanged = false;
        try {
            // The version must be strictly greater: with stored version 5, a published version 5
            // is logged and ignored, while version 6 is transformed.
            boolean isNewerConfiguration = configurationVersion > currentMacDAConfiguration.getVersion();
            if (isNewerConfiguration) {
                LOG.info("Start Processing Configuration");
                ServerDAConfiguration newConfiguration = agentConfigurationTransformer.transform(agentConfiguration, configurationVersion);
                LOG.debug("new mac DA configuration {}", newConfiguration);
                // Only a differing hash is applied; an equal hash keeps the old object and its
                // older version, so a later publish of the same version is transformed again.
                if (!isEqualMacDAConfiguration(currentMacDAConfiguration, newConfiguration)) {
                    LOG.info("Mobile Configuration was changed");
                    // The DA is configured before the field is replaced, so if configure throws,
                    // the stored configuration stays as it was and the method returns false.
                    da.configure(newConfiguration);
                    currentMacDAConfiguration = newConfiguration;
                    isConfigurationChanged = true;
                }
            } else {
                LOG.info("Published configuration (version [{}]) is older than current configuration (version [{}]", configurationVersion, currentMacDAConfiguration.getVersion());
            }
        } catch (Exception e) {
            LOG.error("Failed to update mobile configuration " + agentConfiguration, e);
        }
        LOG.info("Exit updateMacConfiguration():: {}", isConfigurationChanged);
        return isConfigurationChanged;
    }

    @Subscribe
    /**
     * This method gets called from the EventBus on a new configuration event
     */
    public void handlePublishNewAgentConfigurationMessage(PublishNewAgentConfigurationMessage msg) {
        LOG.info("Enter handlePublishNewAgentConfigurationMessage():: config version {}", msg.getConfigVersion());
        configurationLock.writeLock().lock();
        try {
            // Messages without a configuration body are ignored; the changed flag returned by the
            // update is not used here.
            if (msg.getAgentConfiguration() != null) {
                updateMacDAConfiguration(msg.getAgentConfiguration(), msg.getConfigVersion());
            }
        } finally {
            configurationLock.writeLock().unlock();
        }
        LOG.info("Exit handlePublishNewAgentConfigurationMessage()::");
    }

    private boolean isEqualMacDAConfiguration(ServerDAConfiguration currentConfiguration, ServerDAConfiguration newConfiguration) {
        LOG.trace("Enter isEqualMacDAConfiguration()::");
        boolean isEqual;
        // A missing current configuration counts as different, so the new one is always applied.
        if (currentConfiguration == null) {
            LOG.trace("currentMacConfiguration is null");
            isEqual = false;
        } else {
            int currentConfigurationHash = currentConfiguration.getConfigurationHash();
            int newConfigurationHash = newConfiguration.getConfigurationHash();
            LOG.trace("currentConfigurationHash {} newMacDAConfigurationHash {}", currentConfigurationHash, newConfigurationHash);
            // Equality rests only on the two configuration hashes, not on a field-by-field
            // comparison.
            isEqual = (currentConfigurationHash == newConfigurationHash);
        }
        LOG.trace("Exit isEqualMacDAConfiguration():: {}", isEqual);
        return isEqual;
    }

    /**
     * set the mobile DA's initial configuration
     */
    private void initCurrentMacDAConfiguration() {
        LOG.info("Enter initCurrentMacDAConfiguration()::");
        Pair<AgentConfiguration, Integer> fullAgentConfigurationData = getFullAgentConfiguration();
        // A null pair means the services sent no response; throwing here makes init fail instead
        // of running with no configuration.
        if (fullAgentConfigurationData != null) {
            currentMacDAConfiguration = agentConfigurationTransformer.transform(fullAgentConfigurationData.getFirst(), fullAgentConfigurationData.getSecond());
            LOG.info("currentMacConfiguration {}", currentMacDAConfiguration);
            LOG.info("Exit initCurrentMacDAConfiguration()::");
        } else {
            throw new RuntimeException("failed to get mobile configuration from epm services");
        }
    }

    private Pair<AgentConfiguration, Integer> getFullAgentConfiguration() {
        LOG.info("Enter getFullAgentConfiguration()::");
        Pair<AgentConfiguration, Integer> fullAgentConfigurationData = null;
        try {
            GetAgentConfigurationMessage.Request message = new GetAgentConfigurationMessage.Request();
            // Blocks until the services answer; the cast throws if another response type comes
            // back, and that is wrapped below.
            GetAgentConfigurationMessage.Response response = (GetAgentConfigurationMessage.Response) asyncCommHandler.sendRequestAndWait(message);
            if (response != null) {
                fullAgentConfigurationData = new Pair<>(response.getAgentConfiguration(), response.getConfigVersion());
            } else {
                LOG.warn("failed to get FullAgentConfiguration, configuration response is null");
            }
        } catch (Exception e) {
            LOG.error("Failed to get initial configuration", e);
            // Any failure, including an interrupted or failed request, is rethrown unchecked so
            // init stops.
            throw new RuntimeException(e);
        }
        LOG.info("Exit getFullAgentConfiguration():: {}", fullAgentConfigurationData);
        return fullAgentConfigurationData;
    }

}
