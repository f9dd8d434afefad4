/* Stand-in for the platform's VDI entity type; the names are the vSphere managed object type names (written from its callers). */
package com.evvirex.common.vdi;

public enum VDIEntityType {
    HostSystem,
    VirtualMachine
}
