/*
 * A protocol layer that takes buffers from below and sends buffers down.
 */
package com.evvirex.epm.tcpagent.comm;

public interface WireProtocol extends UpstackReceiver, DownstackSender
{
    void sendOutgoingMessage(SizedBuffer[] sizedBuffers);
    void drainTo(WireProtocol wireProtocol);
}
