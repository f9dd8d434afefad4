/*
 * Lets a layer be given the receiver it feeds data upward to.
 */
package com.evvirex.epm.tcpagent.comm;

public interface UpstackSender
{
  public void setUpstackReceiver(UpstackReceiver upstackReceiver);
}
