/* Stand-in for the platform's RedirectEndpointMessage: operator command moving an endpoint from the EPM named by fromCiid to another EPM (written from its callers). */
package com.evvirex.common.messages.control;

public class RedirectEndpointMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    public String fromCiid;
    public int endpointId;
    public int toEpmId;

    private RedirectEndpointMessage() {
    }
}
