/* Stand-in for the platform's resolver of slash paths ("/evvirex/epm") onto the configuration repository's dotted paths (written from its callers). */
package com.evvirex.system.gr.jcr.om;

import com.evvirex.system.gr.slave.IGRSlave;

public class GRResolverSlave {
    private final IGRSlave slave;

    public GRResolverSlave(IGRSlave slave) {
        this.slave = slave;
    }

    IGRSlave getSlave() {
        return slave;
    }

    /**
     * "/evvirex/epm/epmAlias" gives "evvirex.epm.epmAlias".
     */
    static String toDottedPath(String slashPath) {
        StringBuilder sb = new StringBuilder();
        for (String part : slashPath.split("/")) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
