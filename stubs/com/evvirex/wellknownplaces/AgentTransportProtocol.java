/* Stand-in for the platform's agent transport protocol: how an agent talks to the EPM (written from its callers). */
package com.evvirex.wellknownplaces;

public enum AgentTransportProtocol {
    TCP,
    HTTP
}
