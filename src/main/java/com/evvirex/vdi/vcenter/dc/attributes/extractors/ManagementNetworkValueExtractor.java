/*
 * Picks one host virtual NIC from an array property and returns its IP address for the parameter
 * IP or its subnet mask for Subnet. Any other parameter, or a null or empty array, yields an empty
 * string.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.mo.ServiceInstance;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementNetworkValueExtractor implements ValueExtractor<ArrayOfHostVirtualNic>
{
    private static Logger LOG = LoggerFactory.getLogger(ManagementNetworkValueExtractor.class);

    @Override
    public String extractValue(ServiceInstance si,ArrayOfHostVirtualNic propertyChangeValue, String extractParameters)
    {
        String value = "";

        boolean isValueExist = propertyChangeValue != null && !ArrayUtils.isEmpty(propertyChangeValue.getHostVirtualNic());
        if(isValueExist) {
            HostVirtualNic hostVirtualNic = getHostVirtualNic(propertyChangeValue.getHostVirtualNic());

            if("IP".equals(extractParameters)) {
                value = hostVirtualNic.getSpec().getIp().getIpAddress();
            } else if("Subnet".equals(extractParameters)) {
               value = hostVirtualNic.getSpec().getIp().getSubnetMask();
            }
        }

        return value;
    }

    /**
     * With a single NIC, that NIC is returned. With several, the first one on portgroup Management
     * Network wins, or the first element if none matches. For NICs on VM Network and Management
     * Network, the second is chosen.
     */
    private HostVirtualNic getHostVirtualNic(HostVirtualNic[] hostVirtualNics) {
        HostVirtualNic retVirtualNic = hostVirtualNics[0];
        if(hostVirtualNics.length > 1) {
            for (HostVirtualNic hostVirtualNic : hostVirtualNics) {
                if("Management Network".equals(hostVirtualNic.getPortgroup())) {
                    retVirtualNic = hostVirtualNic;
                    break;
                }
            }
        }
        return retVirtualNic;
    }
}
