/*
 * Contract for turning a raw property value into the string stored as an attribute value.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.vmware.vim25.mo.ServiceInstance;

public interface ValueExtractor<T>
{
    String extractValue(ServiceInstance si,T propertyChangeValue, String extractParameters);
}
