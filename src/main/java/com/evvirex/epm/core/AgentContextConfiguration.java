/*
 * Read-only settings for agent contexts: attribute-ID arrays that identify sessions, client paths
 * and Windows or Mac agents, plus timeout, VDI attribute and SSL.
 */
package com.evvirex.epm.core;

public interface AgentContextConfiguration {
    int[] getSessionIdAttributeIDs();

    int[] getSessionIdOtherAttributeIDs();

    int[] getClientPathIdentifyingAttributeIDs();

    int[] getWindowsAgentIdentifyingAttributeIDs();

    int[] getMacAgentIdentifyingAttributeIDs();

    int  getAttributeForSM();

    int getAgentInteractionTimeout();

    int getVdiIdentificationAttribute();

    boolean isUseSSL();
}
