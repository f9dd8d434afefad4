/* Stand-in for the platform's NewMobileEPMessage: request for a mobile device's endpoint id and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.model.agent.AgentState;

import java.io.Serializable;

public class NewMobileEPMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;

        private int accountId;
        private String deviceId;

        private Request() {
        }

        public Request(int accountId, String deviceId) {
            this.accountId = accountId;
            this.deviceId = deviceId;
        }

        public int getAccountId() {
            return accountId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

    public static class Response extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private int id;
        private AgentState mobileDeviceState;
        private AgentLogLevel agentLogLevel;

        private Response() {
            super(MessageType.NewMobileEpMessageResponse);
        }

        public Response(int id, AgentState mobileDeviceState, AgentLogLevel agentLogLevel) {
            this();
            this.id = id;
            this.mobileDeviceState = mobileDeviceState;
            this.agentLogLevel = agentLogLevel;
        }

        public int getId() {
            return id;
        }

        public AgentState getMobileDeviceState() {
            return mobileDeviceState;
        }

        public AgentLogLevel getAgentLogLevel() {
            return agentLogLevel;
        }
    }
}
