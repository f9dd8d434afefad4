/* Stand-in for the platform's PathDisconnectedMessage: notice to EPM services that an endpoint's path disconnected, and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class PathDisconnectedMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;

        private int epId;
        private int pathId;

        private Request() {
        }

        public Request(int epId, int pathId) {
            this.epId = epId;
            this.pathId = pathId;
        }

        public int getEpId() {
            return epId;
        }

        public int getPathId() {
            return pathId;
        }
    }

    public static class Response extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private int pathId;
        /** The session that ended with the path; 0 or less when there was none. */
        private int sessionId;

        private Response() {
            super(MessageType.PathDisconnectedMessageResponse);
        }

        public Response(int pathId, int sessionId) {
            this();
            this.pathId = pathId;
            this.sessionId = sessionId;
        }

        public int getPathId() {
            return pathId;
        }

        public int getSessionId() {
            return sessionId;
        }
    }
}
