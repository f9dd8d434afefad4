/* Stand-in for the platform's configuration parameters of a Windows agent endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adds the endpoint's device type and the overrides its configuration gets: values set at XPaths of the
 * configuration, and hook overrides.
 */
public class WindowsEpConfigParams extends AgentEpConfigParams {
    private static final long serialVersionUID = 1L;

    private DeviceType deviceType;
    private List<EpOverrideConfigurationParam> overrideConfigurationParams = new ArrayList<>();
    private Collection<EpHookConfigurationOverride> epHookConfigurationOverrides = new ArrayList<>();

    public WindowsEpConfigParams(int agentConfigVersion, int epId, KnownNames.AGENT_VERSION agentVersion,
                                 DeviceType deviceType, EpConfigSuperSets superSets) {
        super(agentConfigVersion, epId, agentVersion, superSets);
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * @return the live list
     */
    public List<EpOverrideConfigurationParam> getOverrideConfigurationParams() {
        return overrideConfigurationParams;
    }

    /**
     * @return the live collection
     */
    public Collection<EpHookConfigurationOverride> getEpHookConfigurationOverrides() {
        return epHookConfigurationOverrides;
    }
}
