/* Stand-in for the platform's operational parameters of an endpoint, with the first agent version that takes each (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.KnownNames;

public enum EpOperationalParam {
    /** Value: an AgentState. Agents below 5.5 are not configured into a state (a disabled one is shut down). */
    AGENT_STATE(KnownNames.AGENT_VERSION.VERSION5_5),
    /** Value: an AgentLogLevel. */
    AGENT_LOG_LEVEL(KnownNames.AGENT_VERSION.VERSION5_5);

    private final KnownNames.AGENT_VERSION firstSupportingVersion;

    EpOperationalParam(KnownNames.AGENT_VERSION firstSupportingVersion) {
        this.firstSupportingVersion = firstSupportingVersion;
    }

    public boolean isSupportedByAgentVersion(KnownNames.AGENT_VERSION agentVersion) {
        return agentVersion.isBiggerOrEqual(firstSupportingVersion);
    }
}
