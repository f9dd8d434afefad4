/*
 * Callbacks that record per-type request sizes and times, request gateway time and failures, and
 * outgoing messages by type.
 */
package com.evvirex.epm.core;

public interface AgentRequestsStatsAccumulator {
    void reportAgentRequestProcessTime(String requestType, long startTime);
    void reportAgentRequestMsgSize(String requestType,long msgSize);
    void reportAgentRequestFacadeProcessTime(long startTime);
    void reportAgentRequestFacadeError();
    void reportOutgoingResponse(String messageType);
}
