/*
 * Converts any value with String.valueOf, turning null into an empty string and ignoring
 * extractParameters; the factory also uses it as the fallback extractor.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.vmware.vim25.mo.ServiceInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleValueExtractor implements ValueExtractor<Object>
{
    private static Logger LOG = LoggerFactory.getLogger(SimpleValueExtractor.class);


    @Override
    public String extractValue(ServiceInstance si,Object propertyChangeValue, String extractParameters)
    {
        return propertyChangeValue == null ? "" : String.valueOf(propertyChangeValue);
    }
}
