/*
 * Turns the property changes reported by a vSphere property filter into attribute values keyed by
 * endpoint attribute ID. AttributeCollector.checkForUpdate looks up the observer registered for
 * each filter and passes it that filter's PropertyFilterUpdate through handleAttributesUpdate,
 * which subclasses implement. transformToAttributeValues finds the attribute configurations for
 * each changed property by name. For each configuration it asks the factory for the extractor
 * named by its extraction method and wraps the resulting string in an AttributeValue.
 */
package com.evvirex.vdi.vcenter.dc.attributes;

import com.evvirex.common.projections.AttributeValue;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.config.VDIConfiguration.VDIEndpointAttribute;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractor;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractorFactory;
import com.google.common.collect.ListMultimap;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttributesUpdateObserver
{

    private static final Logger LOGGER = LoggerFactory.getLogger(AttributesUpdateObserver.class);
    /**
     * Keyed by property path; one changed property can feed several endpoint attributes, each with
     * its own extraction method and parameters.
     */
    protected final ListMultimap<String,VDIEndpointAttribute> endpointAttributes;
    protected ValueExtractorFactory valueExtractorFactory;
    protected ServiceInstance serviceInstance;

    public AttributesUpdateObserver(ServiceInstance serviceInstance,ValueExtractorFactory valueExtractorFactory,
                                    ListMultimap<String,VDIEndpointAttribute> endpointAttributes)
    {
        this.serviceInstance = serviceInstance;
        this.valueExtractorFactory = valueExtractorFactory;
        this.endpointAttributes = endpointAttributes;
    }

    public abstract void handleAttributesUpdate(PropertyFilterUpdate propertyFilterUpdate) throws Exception;

    /**
     * Returns a map from attribute ID to value, holding only attributes whose property appears in
     * this object's change set.
     */
    protected Map<Integer, AttributeValue> transformToAttributeValues(ObjectUpdate objectUpdate)
    {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter transformToAttributeValues():: {}", VCenterToStringUtils.toString(objectUpdate));
        }

        Map<Integer, AttributeValue> attributeValues = new HashMap<>();

        for (PropertyChange propertyChange : objectUpdate.getChangeSet())
        {
            // The try sits inside the loop, so one failed extraction is logged and the remaining
            // attributes of that change are skipped, while later changes are still processed.
            try
            {
                String propertyName = propertyChange.getName();

                List<VDIEndpointAttribute> vdiEpas = endpointAttributes.get(propertyName);
                if (vdiEpas != null)
                {
                    for (VDIEndpointAttribute vdiEpa : vdiEpas)
                    {
                        Integer epaID = vdiEpa.getEpaID();
                        ValueExtractor valueExtractor = valueExtractorFactory.getValueExtractor(vdiEpa.getValueExtractionMethod());
                        // The extractor is used as a raw type, so a value whose type does not
                        // match what the extractor expects throws ClassCastException, which the
                        // catch below logs.
                        String attributeValue = valueExtractor.extractValue(serviceInstance,propertyChange.getVal(), vdiEpa.getExtractParameters());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("extract value for Property [{}] EPA[{}] is [{}]  ",propertyName,epaID,attributeValue);
                        }
                        // A later put for the same ID replaces an earlier one: if two changes in
                        // one set both feed attribute 5, the value from the change listed last is
                        // kept.
                        attributeValues.put(epaID,new AttributeValue(epaID,attributeValue));
                    }
                } else {
                    LOGGER.error("Failed to find EPA configuration for property {} with value {}",propertyName, propertyChange.getVal());
                }

            } catch (Exception e) {
                LOGGER.error("Failed to get property value", e);
            }

        }
        LOGGER.trace("Exit transformToAttributeValues():: {}", attributeValues);
        return attributeValues;
    }




}
