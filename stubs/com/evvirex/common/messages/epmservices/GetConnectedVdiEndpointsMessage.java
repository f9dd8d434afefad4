/* Stand-in for the platform's GetConnectedVdiEndpointsMessage: request for the connected VDI endpoints and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetConnectedVdiEndpointsMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class Response extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        /** Endpoint id to the value of its VDI identification attribute. */
        private Map<Integer, String> vdiEps = new HashMap<>();
        /** The time the list was true at. */
        private long relevanceTimestamp;

        private Response() {
            super(MessageType.GetConnectedVdiEndpointsMessageResponse);
        }

        public Response(Map<Integer, String> vdiEps, long relevanceTimestamp) {
            this();
            this.vdiEps = new HashMap<>(vdiEps);
            this.relevanceTimestamp = relevanceTimestamp;
        }

        public Map<Integer, String> getVdiEps() {
            return vdiEps;
        }

        public long getRelevanceTimestamp() {
            return relevanceTimestamp;
        }
    }
}
