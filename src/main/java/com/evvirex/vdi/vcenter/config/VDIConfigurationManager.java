/*
 * Keeps the current VDIConfiguration and pushes its sections onward: the DA section to
 * VdiMessageHandle and the DC section to VCenterManager. init must run once: it subscribes to the
 * EventBus, fetches the full agent configuration by a blocking request, applies it under the write
 * lock, starts the vCenter monitors with connection settings read from GR, and then watches GR for
 * connection changes. Later publications arrive through the EventBus subscriber, which applies
 * only higher versions whose content hash differs, and updateConfiguration then pushes only the
 * sections whose hashes changed.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTransformer;
import com.evvirex.common.messages.epmservices.GetAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.common.model.sysconfig.configuration.VCenterConfig;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.gr.jcr.om.GRMappingLoader;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.vdi.vcenter.da.VdiMessageHandle;
import com.evvirex.vdi.vcenter.dc.VCenterManager;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDIConfigurationManager {

    private static Logger LOG = LoggerFactory.getLogger(VDIConfigurationManager.class);


    private EventBus eventBus;
    private VCenterManager vCenterManager;

    private final VdiMessageHandle vdiMessageHandle;
    private AsyncCommHandler asyncCommHandler;
    private AgentConfigurationTransformer<VDIConfiguration> agentConfigurationTransformer;

    /**
     * Only the write side is taken, by the publish handler and by init around its first
     * updateConfiguration call.
     */
    private ReadWriteLock configurationLock = new ReentrantReadWriteLock();

    /**
     * Null until the first configuration is applied; it is read and replaced only while the write
     * lock is held.
     */
    private VDIConfiguration currentVDIConfiguration;

    private IGRSlave grApi;

    private GRMappingLoader grLoader;

    public VDIConfigurationManager(EventBus eventBus, AsyncCommHandler asyncCommHandler, AgentConfigurationTransformer<VDIConfiguration> agentConfigurationTransformer, VCenterManager vCenterManager, VdiMessageHandle vdiMessageHandle, IGRSlave grApi, GRMappingLoader grLoader) {
        this.eventBus = eventBus;
        this.vCenterManager = vCenterManager;
        this.vdiMessageHandle = vdiMessageHandle;
        this.asyncCommHandler = asyncCommHandler;
        this.agentConfigurationTransformer = agentConfigurationTransformer;

        this.grApi = grApi;
        this.grLoader = grLoader;
    }

    public void init() {
        LOG.info("Enter init()::");
        // Registering before the blocking fetch means a publication arriving during the fetch is
        // still handled, and the version check below keeps whichever is newer.
        eventBus.register(this);


        // Throws RuntimeException when the request fails or returns no response, which ends init
        // before any monitor starts.
        VDIConfiguration vdiConfiguration = retrieveVDIConfiguration();
        // Unless a publication was applied meanwhile, currentVDIConfiguration is still null here,
        // so both the DA and DC sections are pushed.
        configurationLock.writeLock().lock();
        try {
            if (currentVDIConfiguration == null || vdiConfiguration.getVersion() > currentVDIConfiguration.getVersion()) {
                updateConfiguration(vdiConfiguration);
            }
            // Takes whatever is current now, which may be a publication applied while the fetch
            // was in flight rather than the fetched configuration.
            vdiConfiguration = currentVDIConfiguration;
        } finally {
            configurationLock.writeLock().unlock();
        }


        // Read failures are logged and replaced by an empty VCenterConfig, so the monitors still
        // start, with empty connection settings.
        VCenterConfig vCenterConfig = readVCentersConnectionConfigurationFromGR();


        vCenterManager.startMonitors(vCenterConfig, vdiConfiguration.getDcConfiguration());

        // reload the vCenter connection settings whenever they change in GR
        grApi.registerNotification(new IGRSlave.INotificationHandler() {
            @Override
            public void onChange(Set<ChangePath> paths) {
                // Takes no lock, since it touches only GR and VCenterManager and never
                // currentVDIConfiguration.
                refreshVCentersConnectionConfiguration();

            }
        }, new String[]{"evvirex.vdi.vCenter"});

        LOG.info("Exit init()::");
    }


    private void refreshVCentersConnectionConfiguration() {
        LOG.info("Enter refreshVCentersConnectionConfiguration()::");
        VCenterConfig connectionsConfiguration = readVCentersConnectionConfigurationFromGR();
        vCenterManager.updateConnectionsConfiguration(connectionsConfiguration);
        LOG.info("Exit refreshVCentersConnectionConfiguration()::");
    }

    private VCenterConfig readVCentersConnectionConfigurationFromGR() {
        VCenterConfig vCenterConfig;
        try {
            LOG.info("Reading VCenter connection settings from GR");
            // Any exception from the loader falls through to the empty default below instead of
            // propagating.
            vCenterConfig = grLoader.load("/evvirex/vdi/vCenter", VCenterConfig.class);
        } catch (Exception e) {
            LOG.error("Error while reading VCenter connection settings from GR", e);
            vCenterConfig = new VCenterConfig();
        }
        return vCenterConfig;
    }

    @Subscribe
    public void handlePublishNewAgentConfigurationMessage(PublishNewAgentConfigurationMessage msg) {

        LOG.info("Enter handlePublishNewAgentConfigurationMessage():: config version {}", msg.getConfigVersion());

        // The whole check, transform and push sequence runs under the write lock so it cannot
        // interleave with init or with another publication.
        configurationLock.writeLock().lock();
        try {
            boolean isConfigurationChanged = false;
            // A message without an agent configuration is ignored and leaves the current
            // configuration untouched.
            if (msg.getAgentConfiguration() != null) {
                try {

                    boolean isNewerConfiguration = currentVDIConfiguration == null || msg.getConfigVersion() > currentVDIConfiguration.getVersion();
                    if (isNewerConfiguration) {
                        LOG.info("Start Processing new configuration, version {}", msg.getConfigVersion());

                        VDIConfiguration newVDIConfiguration = agentConfigurationTransformer.transform(msg.getAgentConfiguration(), msg.getConfigVersion());
                        LOG.info("new vdi configuration {}", newVDIConfiguration);

                        // Version and content are checked separately: e.g. current version 5 and a
                        // version 6 message with identical content give equal hashes, so nothing
                        // is pushed and the current configuration stays at version 5.
                        isConfigurationChanged = currentVDIConfiguration == null || newVDIConfiguration.configurationHash() != currentVDIConfiguration.configurationHash();

                        if (isConfigurationChanged) {
                            LOG.info("VDI Configuration was changed");
                            updateConfiguration(newVDIConfiguration);
                        }
                    } else {
                        // Reached only when a current configuration exists, because a null current
                        // always counts as newer.
                        LOG.info("Published configuration (version [{}]) is older than current configuration (version [{}]", msg.getConfigVersion(), currentVDIConfiguration.getVersion());
                    }

                } catch (Exception e) {
                    // Exceptions from transform or from the pushes are logged and not rethrown;
                    // currentVDIConfiguration is assigned only at the end of updateConfiguration,
                    // so it keeps its old value when a push throws.
                    LOG.error("Failed to update mobile configuration " + msg.getAgentConfiguration(), e);
                }
            }
        } finally {
            configurationLock.writeLock().unlock();
        }

        LOG.info("Exit handlePublishNewAgentConfigurationMessage()::");
    }

    private void updateConfiguration(VDIConfiguration vdiConfiguration) {

        LOG.info("Enter updateConfiguration()::");

        // With no current configuration both sections are pushed; otherwise the new and current DA
        // sections must both be non-null, because their hashes are read directly.
        boolean shouldUpdateDAConfiguration = currentVDIConfiguration == null ||
                vdiConfiguration.getDaConfiguration().configurationHash() != currentVDIConfiguration.getDaConfiguration().configurationHash();

        LOG.info("shouldUpdateDAConfiguration {}", shouldUpdateDAConfiguration);

        if (shouldUpdateDAConfiguration) {
            // DA is pushed before DC, and each only when that section's hash differs, e.g. a
            // change to the counters alone reaches VCenterManager but not VdiMessageHandle.
            updateDAConfiguration(vdiConfiguration.getDaConfiguration());
        }

        boolean shouldUpdateDCConfiguration = currentVDIConfiguration == null ||
                vdiConfiguration.getDcConfiguration().configurationHash() != currentVDIConfiguration.getDcConfiguration().configurationHash();
        LOG.info("shouldUpdateDCConfiguration {}", shouldUpdateDCConfiguration);

        if (shouldUpdateDCConfiguration) {
            updateDCConfiguration(vdiConfiguration.getDcConfiguration());
        }

        // Assigned last, after both pushes, so the next comparison is made against what was
        // actually delivered.
        currentVDIConfiguration = vdiConfiguration;

        LOG.info("Exit updateConfiguration()::");
    }

    private void updateDAConfiguration(DAConfiguration daConfiguration) {
        LOG.info("Enter updateDAConfiguration():: {}", daConfiguration);
        vdiMessageHandle.updateConfiguration(daConfiguration);
        LOG.info("Exit updateDAConfiguration()::");
    }

    private void updateDCConfiguration(DCConfiguration dcConfiguration) {
        LOG.info("Enter updateDCConfiguration():: {}", dcConfiguration);

        vCenterManager.updateConfiguration(dcConfiguration);

        LOG.info("Exit updateDCConfiguration()::");
    }

    private VDIConfiguration retrieveVDIConfiguration() {

        LOG.info("Enter retrieveVDIConfiguration()::");

        Pair<AgentConfiguration,Integer> fullAgentConfiguration = getFullAgentConfiguration();
        if(fullAgentConfiguration!=null)
        {
            VDIConfiguration vdiConfiguration = agentConfigurationTransformer.transform(fullAgentConfiguration.getFirst(), fullAgentConfiguration.getSecond());
            LOG.info("Exit retrieveVDIConfiguration():: {}",vdiConfiguration);
            return vdiConfiguration;
        }
        // Reached when the response was null; getFullAgentConfiguration itself wraps transport
        // failures.
        throw new RuntimeException("failed to get VDI configuration from epm services");

    }


    private Pair<AgentConfiguration, Integer> getFullAgentConfiguration() {
        LOG.info("Enter getFullAgentConfiguration()::");
        Pair<AgentConfiguration, Integer> fullAgentConfigurationData = null;
        try {
            GetAgentConfigurationMessage.Request message = new GetAgentConfigurationMessage.Request();
            // Blocks until the reply arrives; the response's version is passed to the transformer
            // together with its configuration.
            GetAgentConfigurationMessage.Response response = asyncCommHandler.sendRequestAndWait(message);
            if (response != null) {
                fullAgentConfigurationData = new Pair<AgentConfiguration, Integer>(response.getAgentConfiguration(), response.getConfigVersion());
            } else {
                LOG.warn("failed to get FullAgentConfiguration, configuration response is null");
            }
        } catch (Exception e) {
            LOG.error("Failed to get initial configuration", e);
            // Rethrown unchecked so that init fails instead of continuing without a configuration.
            throw new RuntimeException(e);
        }
        LOG.info("Exit getFullAgentConfiguration():: {}", fullAgentConfigurationData);
        return fullAgentConfigurationData;
    }
}
