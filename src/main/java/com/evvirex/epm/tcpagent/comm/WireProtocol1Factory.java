/*
 * Its create() hands off to the package-private abstract createNewWireProtocol1(), which
 * subclasses implement.
 */
package com.evvirex.epm.tcpagent.comm;

public abstract class WireProtocol1Factory  implements WireProtocolFactory
{
  public WireProtocol create()
  {
    return createNewWireProtocol1();
  }

  abstract WireProtocol1 createNewWireProtocol1();
}
