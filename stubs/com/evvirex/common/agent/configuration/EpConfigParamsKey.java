/* Stand-in for the platform's key of a built endpoint configuration: agent version and configuration id (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.Serializable;

public class EpConfigParamsKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final KnownNames.AGENT_VERSION agentVersion;
    private final int configId;

    public EpConfigParamsKey(KnownNames.AGENT_VERSION agentVersion, int configId) {
        this.agentVersion = agentVersion;
        this.configId = configId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EpConfigParamsKey)) {
            return false;
        }
        EpConfigParamsKey other = (EpConfigParamsKey) o;
        return agentVersion == other.agentVersion && configId == other.configId;
    }

    @Override
    public int hashCode() {
        return 31 * (agentVersion == null ? 0 : agentVersion.hashCode()) + configId;
    }

    @Override
    public String toString() {
        return agentVersion + "/" + configId;
    }
}
