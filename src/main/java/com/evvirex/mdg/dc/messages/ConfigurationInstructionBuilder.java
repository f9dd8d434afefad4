/*
 * Decides whether a data collector needs a new configuration and, if so, builds the instruction to
 * send. The configuration is looked up by the context's hash code or, failing that, by its mode; a
 * Rejected context state gets a fixed stopped configuration instead. The configuration's hash is
 * then compared with the version the request reports. The instruction's shape depends on the
 * collector capability: the two 1.0 SDKs get a simple instruction and every other capability a
 * compound one. A disable instruction can also be built directly for a given capability.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.mdg.configuration.DataCollectorConfiguration;
import com.evvirex.mdg.configuration.DeviceConfigurationManager;
import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationInstructionBuilder implements InstructionBuilder {

    private static Logger LOG = LoggerFactory.getLogger(ConfigurationInstructionBuilder.class);

    private DeviceConfigurationManager deviceConfigurationManager;
    private InstructionConfiguration configuration;
    /**
     * Built once in the constructor from the backoff interval and reused for every rejected
     * collector.
     */
    private DataCollectorConfiguration rejectConfiguration;

    public ConfigurationInstructionBuilder(InstructionConfiguration configuration, DeviceConfigurationManager deviceConfigurationManager) {
        this.configuration = configuration;
        this.deviceConfigurationManager = deviceConfigurationManager;
        // This must run after configuration is assigned, since buildRejectConfiguration reads the
        // backoff interval from it.
        this.rejectConfiguration  = buildRejectConfiguration();
    }

    /**
     * Returns null when no configuration can be resolved, or when the request already reports the
     * current version.
     */
    @Override
    public DataCollectorInstruction build(DataCollectorContext context, DataCollectorRequest request) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Enter build():: context {} , request {}", context, request.getClass().getName());
        }
        DataCollectorInstruction configurationInstruction = null;
        DataCollectorConfiguration dataCollectorConfiguration = null;

        // A hash code on the context takes priority, and the mode is consulted only when the hash
        // code is absent. With neither, nothing is built.
        if (context.getConfigurationHashCode() != null) {
            dataCollectorConfiguration = deviceConfigurationManager
                    .getConfigurationByHashCode(context.getConfigurationHashCode());
            // A hash code that matches no configuration is logged and yields no instruction; there
            // is no fallback to the mode.
            if (dataCollectorConfiguration == null) {
                LOG.error("failed to find configuration by configId [{}] , configuration wont be sent.",
                        context.getConfigurationHashCode());
            }
        } else if (context.getDataCollectorMode() != null) {
            // In the Rejected state the mode's own configuration is ignored in favor of the
            // stopped reject configuration.
            if (context.getContextState().getType().equals(State.Type.Rejected)) {
                dataCollectorConfiguration = rejectConfiguration;
            } else {
                dataCollectorConfiguration = deviceConfigurationManager.getMobileSaasDataCollectorConfiguration(context.getKey(), context.getDataCollectorMode());
            }
        }

        if (dataCollectorConfiguration != null) {
            String currentConfigVersion = String.valueOf(dataCollectorConfiguration.configurationHash());
            // The configuration hash, as a string, serves as the version. For example, hash 12345
            // gives "12345": a request reporting "12345" gets null back, while any other value, or
            // a null version, gets a new instruction.
            boolean isNewConfigurationExist = !currentConfigVersion.equals(request.getConfigVersion());
            if (isNewConfigurationExist) {
                configurationInstruction = createNewConfiguration(context, dataCollectorConfiguration, currentConfigVersion);
                LOG.debug("New Configuration exist for dc [{}] , return configuration [{}]", context,configurationInstruction);
            }

        }

        LOG.trace("Exit build():: configurationInstruction[{}]", configurationInstruction);

        return configurationInstruction;
    }

    private DataCollectorConfiguration buildRejectConfiguration() {
        HashMap<String, String> generalSettings = new HashMap<>();
        // The backoff interval, in minutes, becomes the KeepAliveInterval general setting as a
        // string; for example, 30 becomes "30".
        generalSettings.put("KeepAliveInterval", String.valueOf(configuration.getBackOffIntervalInMinutes()));
        // Uses Stopped mode, the default log level and no include events.
        return new DataCollectorConfiguration(AgentConfigurationMode.Stopped, AgentLogLevel.Default, generalSettings, Collections.EMPTY_LIST);
    }

    /**
     * Builds a Disabled instruction with no general settings and no include events for the given
     * capability, without consulting any context or request.
     */
    public DataCollectorInstruction buildDisableConfiguration(MOBILE_DC_CAPABILITY dcCapability) {
        DataCollectorConfiguration disableConfiguration = new DataCollectorConfiguration(AgentConfigurationMode.Disabled,
                AgentLogLevel.Default, Collections.EMPTY_MAP, Collections.EMPTY_LIST);
        // Uses the fixed version "0" instead of a configuration hash.
        return createNewConfiguration(disableConfiguration, "0", dcCapability);
    }

    private DataCollectorInstruction createNewConfiguration(DataCollectorContext context, DataCollectorConfiguration dataCollectorConfiguration,
                                                            String currentConfigVersion) {
        MOBILE_DC_CAPABILITY collectorCapabilities = context.getKey().getCollectorCapabilities();
        return createNewConfiguration(dataCollectorConfiguration, currentConfigVersion, collectorCapabilities);
    }

    private DataCollectorInstruction createNewConfiguration(DataCollectorConfiguration dataCollectorConfiguration,
                                                            String currentConfigVersion, MOBILE_DC_CAPABILITY collectorCapabilities) {
        DataCollectorInstruction configurationInstruction;
        // Switching on a null capability throws a NullPointerException, so the collector key must
        // carry a capability.
        switch (collectorCapabilities) {
            case IOS_SDK_1_0:
            case ANDROID_SDK_1_0:
                configurationInstruction = createtSimpleConfigurationInstruction(dataCollectorConfiguration,
                        currentConfigVersion);
                break;
            // Every capability other than the two 1.0 SDKs falls through to the compound shape.
            default:
                configurationInstruction = createCompoundConfigurationInstruction(dataCollectorConfiguration, currentConfigVersion);
                break;
        }
        return configurationInstruction;
    }

    private CompoundConfigurationInstruction createCompoundConfigurationInstruction(DataCollectorConfiguration dataCollectorConfiguration,
                                                                                    String currentConfigVersion) {
        // The general settings go out unchanged under "General", while the log level and mode move
        // into "Operational" as enum names, such as "Stopped".
        Map<String, String> generalConfiguration = dataCollectorConfiguration.getGeneralSettings();
        Map<String, String> operationalConfiguration = new HashMap<>();
        operationalConfiguration.put("LogLevel", dataCollectorConfiguration.getLogLevel().name());
        operationalConfiguration.put("Mode", dataCollectorConfiguration.getDataCollectorMode().name());
        // A null include-events list becomes an empty filter list inside EventFilters.
        CompoundConfigurationInstruction.EventFilters eventFilters = new CompoundConfigurationInstruction.EventFilters(dataCollectorConfiguration.getIncludeEvents());
        CompoundConfigurationInstruction.Monitoring monitoring = new CompoundConfigurationInstruction.Monitoring(eventFilters);
        return new CompoundConfigurationInstruction(currentConfigVersion, generalConfiguration, operationalConfiguration, monitoring);
    }


    /**
     * The simple shape has a mode section and a logging section, both holding enum names, under
     * the same hash-derived version.
     */
    private SimpleConfigurationInstruction createtSimpleConfigurationInstruction(DataCollectorConfiguration deviceConfiguration, String currentConfigVersion) {
        SimpleConfigurationInstruction.Logging loggingConfiguration = createLoggingConfigration(deviceConfiguration);
        SimpleConfigurationInstruction.DataCollectorMode dataCollectorMode = createDataCollectorModeConfiguration(deviceConfiguration);

        return new SimpleConfigurationInstruction(currentConfigVersion, dataCollectorMode, loggingConfiguration);
    }

    private SimpleConfigurationInstruction.DataCollectorMode createDataCollectorModeConfiguration(DataCollectorConfiguration deviceConfiguration) {
        LOG.trace("Enter createDataCollectorModeConfiguration()::");
        AgentConfigurationMode dataCollectorState = deviceConfiguration.getDataCollectorMode();

        SimpleConfigurationInstruction.DataCollectorMode modeConfiguration = new SimpleConfigurationInstruction.DataCollectorMode(dataCollectorState.name());
        // Only the Stopped mode carries a keep-alive interval, taken from the stop-mode setting;
        // other modes leave it unset.
        boolean shouldStopDC = AgentConfigurationMode.Stopped.equals(dataCollectorState);
        if (shouldStopDC) {
            modeConfiguration.setKeepAliveInterval(configuration.getStopModeKeepAliveInterval());
        }

        LOG.trace("Exit createDataCollectorModeConfiguration():: {}", modeConfiguration);
        return modeConfiguration;
    }

    private SimpleConfigurationInstruction.Logging createLoggingConfigration(DataCollectorConfiguration deviceConfiguration) {
        return new SimpleConfigurationInstruction.Logging(deviceConfiguration.getLogLevel().name());
    }


    /**
     * Mapped from /evvirex/mobile/configuration; both intervals are in minutes, as their keys
     * state.
     */
    @GRObjectMapped
    public static class InstructionConfiguration extends ConfigurationMappedObject {
        /**
         * Read from the key sdk1_0/stopMode/keepAliveIntervalInMinutes; used only for the Stopped
         * mode of simple instructions.
         */
        @GRField(value = "sdk1_0/stopMode/keepAliveIntervalInMinutes")
        private int stopModeKeepAliveInterval;
        /**
         * Becomes the KeepAliveInterval of the reject configuration, which is fixed when the
         * builder is constructed.
         */
        @GRField(value = "backOffIntervalInMinutes")
        private int backOffIntervalInMinutes;

        public int getStopModeKeepAliveInterval() {
            return stopModeKeepAliveInterval;
        }

        public int getBackOffIntervalInMinutes() {
            return backOffIntervalInMinutes;
        }

        public void setStopModeKeepAliveInterval(int stopModeKeepAliveInterval) {
            this.stopModeKeepAliveInterval = stopModeKeepAliveInterval;
        }

        public InstructionConfiguration() {
            super("/evvirex/mobile/configuration");
        }
    }


}
