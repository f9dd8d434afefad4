/*
 * Stand-in for the platform's endpoint type descriptor: an endpoint type and what its reporter can tell
 * about it (VDI, Active Directory department and site), plus the mobile device and hypervisor kinds
 * that have no agent endpoint type (written from its callers).
 */
package com.evvirex.common.model.endpoint;

import java.io.Serializable;
import java.util.Objects;

public class EndpointTypeDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final EndpointTypeDescriptor MOBILE = new EndpointTypeDescriptor(null, false, false, false, false, true);
    public static final EndpointTypeDescriptor HYPERVISOR = new EndpointTypeDescriptor(null, false, false, false, true, false);

    private final EndPointType endPointType;
    private final boolean vdi;
    private final boolean adDepartment;
    private final boolean adSite;
    private final boolean hypervisor;
    private final boolean mobile;

    public EndpointTypeDescriptor(EndPointType endPointType) {
        this(endPointType, false, false, false);
    }

    public EndpointTypeDescriptor(EndPointType endPointType, boolean vdi, boolean adDepartment, boolean adSite) {
        this(endPointType, vdi, adDepartment, adSite, false, false);
    }

    private EndpointTypeDescriptor(EndPointType endPointType, boolean vdi, boolean adDepartment, boolean adSite,
                                   boolean hypervisor, boolean mobile) {
        this.endPointType = endPointType;
        this.vdi = vdi;
        this.adDepartment = adDepartment;
        this.adSite = adSite;
        this.hypervisor = hypervisor;
        this.mobile = mobile;
    }

    /**
     * Null for MOBILE and HYPERVISOR.
     */
    public EndPointType getEndPointType() {
        return endPointType;
    }

    public boolean isHypervisor() {
        return hypervisor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EndpointTypeDescriptor)) {
            return false;
        }
        EndpointTypeDescriptor that = (EndpointTypeDescriptor) o;
        return endPointType == that.endPointType && vdi == that.vdi && adDepartment == that.adDepartment
                && adSite == that.adSite && hypervisor == that.hypervisor && mobile == that.mobile;
    }

    @Override
    public int hashCode() {
        return Objects.hash(endPointType, vdi, adDepartment, adSite, hypervisor, mobile);
    }

    @Override
    public String toString() {
        if (mobile) {
            return "EndpointTypeDescriptor{MOBILE}";
        }
        if (hypervisor) {
            return "EndpointTypeDescriptor{HYPERVISOR}";
        }
        return "EndpointTypeDescriptor{" + endPointType + ", vdi=" + vdi + ", adDepartment=" + adDepartment
                + ", adSite=" + adSite + '}';
    }
}
