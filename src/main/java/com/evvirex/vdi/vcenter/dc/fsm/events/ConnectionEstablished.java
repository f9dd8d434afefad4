/*
 * Event holding a context name; the name has no getter, so toString is the only place it appears.
 */
package com.evvirex.vdi.vcenter.dc.fsm.events;

public class ConnectionEstablished {
    private String contextName;

    public ConnectionEstablished(String contextName) {
        this.contextName = contextName;
    }

    @Override
    public String toString() {
        return "ConnectionEstablished{" +
                "contextName='" + contextName + '\'' +
                "} ";
    }
}
