/* Stand-in for the platform's GetAgentConfigurationMessage: request for the full agent configuration and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.agent.configuration.AgentConfiguration;

import java.io.Serializable;

public class GetAgentConfigurationMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        private int configVersion;
        private AgentConfiguration agentConfiguration;

        private Response() {
        }

        public Response(int configVersion, AgentConfiguration agentConfiguration) {
            this.configVersion = configVersion;
            this.agentConfiguration = agentConfiguration;
        }

        public int getConfigVersion() {
            return configVersion;
        }

        public AgentConfiguration getAgentConfiguration() {
            return agentConfiguration;
        }

        @Override
        public String toString() {
            return "GetAgentConfigurationMessage.Response[configVersion=" + configVersion + "]";
        }
    }
}
