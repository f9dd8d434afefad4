/* Stand-in for the platform's MobileAppListMessage: request for the registered mobile application keys and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MobileAppListMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        private Set<String> validAppKeys = new HashSet<>();

        private Response() {
        }

        public Response(Set<String> validAppKeys) {
            this.validAppKeys = new HashSet<>(validAppKeys);
        }

        public Set<String> getValidAppKeys() {
            return validAppKeys;
        }
    }
}
