package com.evvirex.mdg.configuration;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.mdg.dc.DataCollectorKey;

/**
 * Supplies data collector configurations to mobile devices, by key and mode or by a previously
 * issued hash.
 */
public interface DeviceConfigurationManager {


    /**
     * Get a specific DC configuration based on hash code that was previously passed to the agent.
     */
    DataCollectorConfiguration getConfigurationByHashCode(int hashCode);

    /**
     * Retrieves the DC configuration for the given data collector and configuration mode.
     */
    DataCollectorConfiguration getMobileSaasDataCollectorConfiguration(DataCollectorKey dataCollectorKey, AgentConfigurationMode configurationMode);
}
