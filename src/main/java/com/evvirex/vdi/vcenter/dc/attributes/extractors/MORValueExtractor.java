/*
 * Builds an identifier from the vCenter instance UUID, a colon and the reference's value, so the
 * same object ID from two vCenters gives distinct strings; extractParameters is ignored.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MORValueExtractor implements ValueExtractor<ManagedObjectReference>
{
    private static Logger LOG = LoggerFactory.getLogger(MORValueExtractor.class);

    @Override
    public String extractValue(ServiceInstance si,ManagedObjectReference propertyChangeValue, String extractParameters)
    {
        return si.getAboutInfo().getInstanceUuid() + ":" + propertyChangeValue.getVal();
    }
}
