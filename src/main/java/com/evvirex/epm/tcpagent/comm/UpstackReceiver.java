package com.evvirex.epm.tcpagent.comm;

public interface UpstackReceiver
{
  // We accept only SizedBuffer instances.
  public void feedFromDownstack(SizedBuffer sizedBuffer);
}
