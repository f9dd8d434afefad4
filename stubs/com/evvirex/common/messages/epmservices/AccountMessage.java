/* Stand-in for the platform's AccountMessage: request for the valid account keys and their account ids, and its reply (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountMessage {

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map<String, Integer> validAccounts = new HashMap<>();

        private Response() {
        }

        public Response(Map<String, Integer> validAccounts) {
            this.validAccounts = new HashMap<>(validAccounts);
        }

        /**
         * The map is mutable: callers keep it and apply later account changes to it.
         */
        public Map<String, Integer> getValidAccounts() {
            return validAccounts;
        }
    }
}
