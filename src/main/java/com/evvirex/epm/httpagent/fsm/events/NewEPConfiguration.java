/*
 * Event object that carries an agent endpoint configuration parameter set. The constructor sets
 * it, the getter exposes it, and toString includes it.
 */
package com.evvirex.epm.httpagent.fsm.events;

import com.evvirex.common.agent.configuration.AgentEpConfigParams;

public class NewEPConfiguration {

    private AgentEpConfigParams epConfigParams ;
    public NewEPConfiguration(AgentEpConfigParams epConfigParams) {
        this.epConfigParams = epConfigParams;
    }

    public AgentEpConfigParams getEpConfigParams() {
        return epConfigParams;
    }

    @Override
    public String toString() {
        return "NewEPConfiguration{" +
                "epConfigParams=" + epConfigParams +
                '}';
    }
}
