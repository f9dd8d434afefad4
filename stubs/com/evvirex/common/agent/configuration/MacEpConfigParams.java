/* Stand-in for the platform's configuration parameters of a Mac agent endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.KnownNames;

public class MacEpConfigParams extends AgentEpConfigParams {
    private static final long serialVersionUID = 1L;

    public MacEpConfigParams(int agentConfigVersion, int epId, KnownNames.AGENT_VERSION agentVersion,
                             EpConfigSuperSets superSets) {
        super(agentConfigVersion, epId, agentVersion, superSets);
    }
}
