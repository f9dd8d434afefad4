/*
 * Lists the incoming message kinds. Each shown message subclass passes exactly one of these
 * constants to IncomingMessage.
 */
package com.evvirex.epm.httpagent.messages.incoming;

public enum IncomingMessageType {
    RegisterAgent, GetConfiguration, ConfigurationStatus, KeepAlive, StopAgent, AgentDown, DisableAgent, EventLog, Report, Tuple, UnmonitoredUsers, RegisterSession, SessionDisconnect, LogUpload, FileUpload, FilesList
}
