/* Stand-in for the platform's NewEPMessage: the requests for an agent's endpoint id and for a session's path id, and their replies (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.wellknownplaces.AgentTransportProtocol;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewEPMessage {

    /**
     * Asks for the endpoint id of the agent named by its identifying attributes.
     */
    public static class GetEpIdRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        private EndPointType endPointType;
        private KnownNames.AGENT_VERSION agentVersion;
        private Map<Integer, Object> identifyingAttributes;
        private boolean vdi;
        private Object vdiIdentificationAttributeValue;
        private boolean privacyMode;
        private List<String> unreachableEpms;
        private Pair<Integer, String> attributeForSM;
        private AgentTransportProtocol transportProtocol;
        private int accountId;

        private GetEpIdRequest() {
        }

        public GetEpIdRequest(EndPointType endPointType, KnownNames.AGENT_VERSION agentVersion, Map<Integer, Object> identifyingAttributes,
                              boolean vdi, Object vdiIdentificationAttributeValue, boolean privacyMode, Collection<String> unreachableEpms,
                              Pair<Integer, String> attributeForSM, AgentTransportProtocol transportProtocol, int accountId) {
            this.endPointType = endPointType;
            this.agentVersion = agentVersion;
            this.identifyingAttributes = new HashMap<>(identifyingAttributes);
            this.vdi = vdi;
            this.vdiIdentificationAttributeValue = vdiIdentificationAttributeValue;
            this.privacyMode = privacyMode;
            this.unreachableEpms = unreachableEpms == null ? null : new ArrayList<>(unreachableEpms);
            this.attributeForSM = attributeForSM;
            this.transportProtocol = transportProtocol;
            this.accountId = accountId;
        }

        public EndPointType getEndPointType() {
            return endPointType;
        }

        public Map<Integer, Object> getIdentifyingAttributes() {
            return identifyingAttributes;
        }

        public int getAccountId() {
            return accountId;
        }
    }

    public static class GetEpIdResponse extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private int epId;
        /** The id of the EPM the agent must move to; null when this EPM keeps it. */
        public Integer redirect2EPM;
        private AgentState agentState;

        private GetEpIdResponse() {
            super(MessageType.NewEpMessageResponse);
        }

        public GetEpIdResponse(int epId, Integer redirect2EPM, AgentState agentState) {
            this();
            this.epId = epId;
            this.redirect2EPM = redirect2EPM;
            this.agentState = agentState;
        }

        public int getEpId() {
            return epId;
        }

        public AgentState getAgentState() {
            return agentState;
        }
    }

    /**
     * Asks for the path id (and session id) of a session on an endpoint.
     */
    public static class GetSessionIdRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        private int epId;
        private int accountId;
        private int requestId;
        private Map<Integer, Object> sessionAttributes;
        private DeviceType deviceType;

        private GetSessionIdRequest() {
        }

        public GetSessionIdRequest(int epId, int accountId, int requestId, Map<Integer, Object> sessionAttributes, DeviceType deviceType) {
            this.epId = epId;
            this.accountId = accountId;
            this.requestId = requestId;
            this.sessionAttributes = new HashMap<>(sessionAttributes);
            this.deviceType = deviceType;
        }

        public int getEpId() {
            return epId;
        }

        public int getRequestId() {
            return requestId;
        }

        public Map<Integer, Object> getSessionAttributes() {
            return sessionAttributes;
        }
    }

    public static class GetSessionIdResponse extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private int sessionRequestId;
        private int epId;
        private int sessionId;
        /** Endpoints to disconnect because this session took their place. */
        public List<Integer> disconnectEPs = new ArrayList<>();

        protected GetSessionIdResponse() {
            super(MessageType.NewSessionMessageResponse);
        }

        /**
         * @param epId the path id given to the session
         */
        public GetSessionIdResponse(int sessionRequestId, int epId, int sessionId, List<Integer> disconnectEPs) {
            this();
            this.sessionRequestId = sessionRequestId;
            this.epId = epId;
            this.sessionId = sessionId;
            this.disconnectEPs = new ArrayList<>(disconnectEPs);
        }

        public int getSessionRequestId() {
            return sessionRequestId;
        }

        public int getEpId() {
            return epId;
        }

        public int getSessionId() {
            return sessionId;
        }
    }

    /**
     * The session is not allowed to connect: it still gets its path id, but no session is reported.
     */
    public static class RejectNewSessionResponse extends GetSessionIdResponse {
        private static final long serialVersionUID = 1L;

        private RejectNewSessionResponse() {
        }

        public RejectNewSessionResponse(int sessionRequestId, int epId, int sessionId) {
            super(sessionRequestId, epId, sessionId, new ArrayList<Integer>());
        }
    }
}
