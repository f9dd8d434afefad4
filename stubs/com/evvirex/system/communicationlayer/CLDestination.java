/* Stand-in for the platform's message-bus destinations (queues and components) (written from its callers). */
package com.evvirex.system.communicationlayer;

public enum CLDestination {
    EpmServices,
    CurrentEPM,
    CurrentMobileGateway,
    StaticData,
    RawData,
    EventLogData,
    UnmonitoredUsersQueue,
    CrashDump
}
