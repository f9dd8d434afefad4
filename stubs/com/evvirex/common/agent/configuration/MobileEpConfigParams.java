/* Stand-in for the platform's configuration parameters of a mobile device endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

public class MobileEpConfigParams extends EpConfigParams {
    private static final long serialVersionUID = 1L;

    public MobileEpConfigParams(int agentConfigVersion, int epId) {
        super(agentConfigVersion, epId);
    }
}
