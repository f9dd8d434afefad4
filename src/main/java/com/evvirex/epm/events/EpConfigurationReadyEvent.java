/*
 * Holds configuration that is ready for one endpoint: raw configuration bytes, the parsed
 * parameters, and the ID and bytes of the enabled monitor configuration. It does not implement
 * Event, so it cannot be passed to IEventManager.handle or queued by EventManager. Both arrays are
 * stored and returned as the same references.
 */
package com.evvirex.epm.events;

import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.system.common.utils.ToStringUtils;

public class EpConfigurationReadyEvent {

    private int epId;
    private byte[] configBytes;
    private WindowsEpConfigParams epConfigParams;
    private int enabledMonitorConfigId;
    private byte[] enabledMonitorConfiguration;

    public EpConfigurationReadyEvent(int epId, byte[] configBytes, WindowsEpConfigParams epConfigParams,
            int enabledMonitorConfigId, byte[] enabledMonitorConfiguration) {
        this.epId = epId;
        this.configBytes = configBytes;
        this.epConfigParams = epConfigParams;
        this.enabledMonitorConfigId = enabledMonitorConfigId;
        this.enabledMonitorConfiguration = enabledMonitorConfiguration;
    }

    public int getEpId() {
        return epId;
    }

    public byte[] getConfigBytes() {
        return configBytes;
    }

    public WindowsEpConfigParams getEpConfigParams() {
        return epConfigParams;
    }

    public int getEnabledMonitorConfigId() {
        return enabledMonitorConfigId;
    }

    public byte[] getEnabledMonitorConfiguration() {
        return enabledMonitorConfiguration;
    }

    @Override
    public String toString() {
        // Logs sizes rather than contents, and each null part prints as "null"; for example an
        // epId of 7 with a 300-byte config prints "epId= G7, configBytes=300". The monitor
        // configuration bytes and their ID are left out.
        return "EpConfigurationReadyEvent{" +
                "epId= G" + epId +
                ", configBytes=" + (configBytes == null ? null : configBytes.length) +
                ", agentConfigVersion=" + (epConfigParams == null ? null : epConfigParams.getAgentConfigVersion()) +
                ", configId=" + (epConfigParams == null ? null : epConfigParams.getConfigId()) +
                ", enabledMonitorIds=" +
                (epConfigParams == null ? null
                        : ToStringUtils.collectionToSimpleString(epConfigParams.getEnabledMonitorIds())) +
                '}';
    }
}
