/* Stand-in for the platform's holder of the configuration repository (GR) client of this process (written from its callers). */
package com.evvirex.system.platforminvoker;

import com.evvirex.system.gr.slave.IGRSlave;

public final class GrSlaveStaticHolder {
    private static volatile IGRSlave grSlave;

    private GrSlaveStaticHolder() {
    }

    public static IGRSlave getGrSlave() {
        return grSlave;
    }

    /**
     * Installed by the platform before any component is created.
     */
    public static void setGrSlave(IGRSlave slave) {
        grSlave = slave;
    }
}
