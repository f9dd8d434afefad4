/* Stand-in for the platform's application types: the kinds of application an agent or collector monitors (written from its callers; Mobile, Mac and VDI are the application types of the mobile, Mac and VDI monitor types). */
package com.evvirex.common.monitors;

/**
 * The id is what agents and collectors report in tuples and what the agent configuration carries as the
 * ApplicationType id. The declaration order is the order application types appear in a configuration.
 */
public enum ApplicationType {
    ICA(1),
    RDP(2),
    VMware(3),
    HTML(4),
    Java(5),
    WMI(6),
    GenericPlugin(7),
    ScriptRunner(8),
    ClientServer(9),
    HTTP(10),
    DNS(11),
    Profiler(12),
    BootProfiler(13),
    HostResources(14),
    Outlook(15),
    WebPageMonitoring(16),
    Mobile(17),
    Mac(18),
    VDI(19);

    private final int id;

    ApplicationType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
