/*
 * Holds the per-agent state that the Context interface exposes: agent version, endpoint type,
 * account, VDI flag, two configuration IDs, the configuration version and the first-report and
 * privacy flags. Each field has a plain getter and setter with no locking. Subclasses add the
 * transport protocol and the live agent state through the two abstract methods.
 */
package com.evvirex.epm.core;

import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.wellknownplaces.AgentTransportProtocol;
import com.evvirex.wellknownplaces.KnownNames;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AgentContext implements Context {
    private static Logger LOG = LoggerFactory.getLogger(AgentContext.class);

    private KnownNames.AGENT_VERSION agentVersion;
    private EndpointTypeDescriptor endpointTypeDescriptor;

    private int accountId;

    protected boolean isVdi;

    /**
     * Both configuration IDs read 0 until a setter runs, so getters and toString report 0 for an
     * agent that has not yet been configured.
     */
    private int configId = 0;
    private int enabledMonitorsConfigId = 0;

    private int agentConfigurationVersion;

    /**
     * Starts true for a new context, and only setFirstReportMessage can clear it.
     */
    private boolean firstReportMessage = true;
    private boolean privacyMode;

    @Override
    public KnownNames.AGENT_VERSION getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(KnownNames.AGENT_VERSION agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setEpTypeDescriptor(EndpointTypeDescriptor endpointTypeDescriptor) {
        this.endpointTypeDescriptor = endpointTypeDescriptor;
    }

    @Override
    public EndpointTypeDescriptor getEndpointTypeDescriptor() {
        return endpointTypeDescriptor;
    }

    @Override
    public boolean isVdi() {
        return isVdi;
    }

    public void setVdi(boolean vdi) {
        isVdi = vdi;
    }

    @Override
    public int getConfigId() {
        return configId;
    }

    public int getEnabledMonitorsConfigId() {
        return enabledMonitorsConfigId;
    }

    public void setEnabledMonitorsConfigId(int enabledMonitorsConfigId) {
        this.enabledMonitorsConfigId = enabledMonitorsConfigId;
    }

    /**
     * The trace text says "config version", but the value is stored in configId;
     * agentConfigurationVersion is a separate field set only by its own setter.
     */
    public void setConfigId(int configId) {
        // The guard skips building the trace call, and boxing the int, when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("setting agent config version to [{}]", configId);
        }

        this.configId = configId;
    }

    public void setAgentConfigurationVersion(int agentConfigurationVersion) {
        this.agentConfigurationVersion = agentConfigurationVersion;
    }

    public int getAgentConfigurationVersion() {
        return agentConfigurationVersion;
    }

    @Override
    public boolean isFirstReportMessage() {
        return firstReportMessage;
    }

    @Override
    public void setFirstReportMessage(boolean firstReportMessage) {
        this.firstReportMessage = firstReportMessage;
    }

    @Override
    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(boolean privacyMode) {
        this.privacyMode = privacyMode;
    }

    /**
     * Left to subclasses, which know how the agent is connected.
     */
    abstract public AgentTransportProtocol getAgentTransportProtocol();

    abstract public AgentState getCurrentAgentState();

    @Override
    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /**
     * Lists every field but leaves out the two abstract values; the endpoint type descriptor is
     * printed under the label epType.
     */
    @Override
    public String toString() {
        return "AgentContext{" +
                "agentVersion=" + agentVersion +
                ", accountId=" + accountId +
                ", epType=" + endpointTypeDescriptor +
                ", isVdi=" + isVdi +
                ", configId=" + configId +
                ", enabledMonitorsConfigId=" + enabledMonitorsConfigId +
                ", agentConfigurationVersion=" + agentConfigurationVersion +
                ", firstReportMessage=" + firstReportMessage +
                ", privacyMode=" + privacyMode +
                '}';
    }
}
