/* Stand-in for the platform's NewHostEPMessage: request for a hypervisor host's endpoint id and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class NewHostEPMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;

        private String hostName;

        private Request() {
        }

        public Request(String hostName) {
            this.hostName = hostName;
        }

        public String getHostName() {
            return hostName;
        }
    }

    public static class Response extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private int id;

        private Response() {
            super(MessageType.NewHostEpMessageResponse);
        }

        public Response(int id) {
            this();
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
