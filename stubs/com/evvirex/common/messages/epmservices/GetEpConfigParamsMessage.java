/* Stand-in for the platform's GetEpConfigParamsMessage: request for an endpoint's configuration parameters and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.agent.configuration.EpConfigParams;

import java.io.Serializable;

public class GetEpConfigParamsMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;

        private int epId;

        private Request() {
        }

        public Request(int epId) {
            this.epId = epId;
        }

        public int getEpId() {
            return epId;
        }
    }

    public static class Response extends EpmServiceOutgoingMessage {
        private static final long serialVersionUID = 1L;

        private EpConfigParams epConfigParams;

        private Response() {
            super(MessageType.GetEpConfigParamsMessageResponse);
        }

        public Response(EpConfigParams epConfigParams) {
            this();
            this.epConfigParams = epConfigParams;
        }

        public EpConfigParams getEpConfigParams() {
            return epConfigParams;
        }
    }
}
