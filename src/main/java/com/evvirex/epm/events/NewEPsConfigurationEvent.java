/*
 * Holds configuration parameters for several endpoints in a map keyed by Integer. It does not
 * implement Event, so EventManager cannot queue it.
 */
package com.evvirex.epm.events;

import com.evvirex.common.agent.configuration.AgentEpConfigParams;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewEPsConfigurationEvent {

    private static Logger LOG = LoggerFactory.getLogger(NewEPsConfigurationEvent.class);

    private Map<Integer, AgentEpConfigParams> epsConfigParams;

    public NewEPsConfigurationEvent(Map<Integer, AgentEpConfigParams> epsConfigParams) {
        // The map is stored by reference, so later changes by the caller show through
        // getEpsConfigParams.
        this.epsConfigParams = epsConfigParams;
    }

    public Map<Integer, AgentEpConfigParams> getEpsConfigParams() {
        return epsConfigParams;
    }
}
