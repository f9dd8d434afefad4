/* Stand-in for the platform's PublishNewAgentConfigurationMessage: EPM services' publication of a new agent configuration and/or new endpoint configuration parameters (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.EpConfigParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PublishNewAgentConfigurationMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Key of the parameters of endpoints with a full agent (Windows and Mac). */
    public static final String AGENTFULL_EP = "AGENTFULL_EP";
    /** Key of the parameters of mobile devices. */
    public static final String MOBILE = "MOBILE";

    private int configVersion;
    /** Null when only endpoint parameters changed. */
    private AgentConfiguration agentConfiguration;
    /** Endpoint kind (AGENTFULL_EP, MOBILE) to the new parameters by endpoint id. */
    private Map<String, Map<Integer, EpConfigParams>> epConfigParams = new HashMap<>();

    private PublishNewAgentConfigurationMessage() {
    }

    public PublishNewAgentConfigurationMessage(int configVersion, AgentConfiguration agentConfiguration,
                                               Map<String, Map<Integer, EpConfigParams>> epConfigParams) {
        this.configVersion = configVersion;
        this.agentConfiguration = agentConfiguration;
        this.epConfigParams = new HashMap<>(epConfigParams);
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    /**
     * Never null: an empty map when the message has no parameters of that kind.
     */
    @SuppressWarnings("unchecked")
    public <T extends EpConfigParams> Map<Integer, T> getEpConfigParamsMap(String key) {
        Map<Integer, T> map = (Map<Integer, T>) (Map<Integer, ?>) epConfigParams.get(key);
        return map != null ? map : new HashMap<Integer, T>();
    }

    @Override
    public String toString() {
        return "PublishNewAgentConfigurationMessage[configVersion=" + configVersion + ", hasAgentConfiguration="
                + (agentConfiguration != null) + ", epConfigParams=" + epConfigParams.keySet() + "]";
    }
}
