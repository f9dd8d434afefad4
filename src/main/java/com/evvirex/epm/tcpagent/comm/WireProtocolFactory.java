/*
 * Lets callers obtain a WireProtocol without naming its concrete class.
 */
package com.evvirex.epm.tcpagent.comm;

public interface WireProtocolFactory
{
    WireProtocol create();
}
