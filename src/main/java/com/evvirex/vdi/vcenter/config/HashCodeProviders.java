/*
 * Adapts VDIMonitoredAttribute and VDIEndpointAttribute to HashUtils.HashCodeProvider by
 * delegating to each object's own configurationHash, which is how DCConfiguration hashes
 * collections of them; a null element would throw NullPointerException.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.system.common.utils.HashUtils;

public class HashCodeProviders {
    public final static HashUtils.HashCodeProvider<VDIMonitoredAttribute> VDIMonitoredAttributeHashCodeProvider = new HashUtils.HashCodeProvider<VDIMonitoredAttribute>() {
        @Override
        public int getHashCode(VDIMonitoredAttribute obj) {
            return obj.configurationHash();
        }
    };

    public final static HashUtils.HashCodeProvider<VDIConfiguration.VDIEndpointAttribute> VDIEndpointAttributeHashCodeProvider = new HashUtils.HashCodeProvider<VDIConfiguration.VDIEndpointAttribute>() {
        @Override
        public int getHashCode(VDIConfiguration.VDIEndpointAttribute obj) {
            return obj.configurationHash();
        }
    };
}
