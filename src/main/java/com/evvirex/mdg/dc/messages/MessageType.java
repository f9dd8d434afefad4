/*
 * Kinds of request a Data Collector can send, each fixed by a request subclass.
 */
package com.evvirex.mdg.dc.messages;

public enum MessageType {
    AppEvents(),
    KeepAlive(),
    HandshakeAttributes(),
    CrashDump();
}
