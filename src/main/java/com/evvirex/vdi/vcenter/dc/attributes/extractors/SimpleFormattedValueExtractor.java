/*
 * Converts the value to a string as SimpleValueExtractor does, then reformats it according to
 * extractParameters. Other parameters return the string unchanged.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.vmware.vim25.mo.ServiceInstance;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleFormattedValueExtractor extends SimpleValueExtractor
{

    private static Logger LOG = LoggerFactory.getLogger(SimpleFormattedValueExtractor.class);

    @Override
    public String extractValue(ServiceInstance si,Object propertyChangeValue, String extractParameters)
    {
        String value = super.extractValue(si,propertyChangeValue, extractParameters);

        if("AgentHostname".equals(extractParameters)) {
            // Keeps the text before the first dot: srv01.lab becomes srv01, and a name without a
            // dot is returned whole.
            return StringUtils.substringBefore(value,".");
        } if("HVMemory".equals(extractParameters)) {
            if (StringUtils.isEmpty(value)) {
                return value;
            }
            // Integer division drops the remainder: 4096 gives 4 and 1500 gives 1. A non-numeric
            // value throws NumberFormatException to the caller.
            long memorySize = Long.parseLong(value);
            return String.valueOf(memorySize / 1024);
        }

        return value;
    }
}
