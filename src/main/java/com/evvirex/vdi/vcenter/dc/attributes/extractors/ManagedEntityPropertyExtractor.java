/*
 * Resolves the reference to a managed entity through the service connection and reads the property
 * at the path given in extractParameters. It returns the value's toString result, or an empty
 * string when the entity cannot be resolved, the read fails or the value is null.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedEntityPropertyExtractor implements ValueExtractor<ManagedObjectReference>
{
    private static Logger LOG = LoggerFactory.getLogger(ManagedEntityPropertyExtractor.class);


    @Override
    public String extractValue(ServiceInstance si,ManagedObjectReference propertyChangeValue, String extractParameters)
    {
        if(LOG.isTraceEnabled())
            LOG.trace("Enter extractValue()::{} , {}", VCenterToStringUtils.toString(propertyChangeValue),extractParameters);

        String value = "";

        ManagedEntity managedEntity = MorUtil.createExactManagedEntity(si.getServerConnection(), propertyChangeValue);
        if(managedEntity!=null) {
            Object propertyValue = null;
            try
            {
                // A failure here is only logged, so the caller receives an empty string instead of
                // an exception.
                propertyValue = managedEntity.getPropertyByPath(extractParameters);
            }
            catch(Exception e) {
                LOG.error("failed to get property "+ extractParameters + " from managedEntity "+ managedEntity.getName(),e);
            }
            if(propertyValue!=null) {
                value = propertyValue.toString();
            }
        }

        LOG.trace("Exit extractValue():: {}", value);
        return value;
    }

}
