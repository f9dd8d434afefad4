/*
 * Maps the extraction-method names used in attribute configuration to extractor instances. All
 * instances are created once in the constructor and reused for every lookup.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueExtractorFactory
{
    private static Logger LOG = LoggerFactory.getLogger(ValueExtractorFactory.class);

    public static final String SIMPLE_FORMATTED = "SimpleFormatted";
    public static final String SIMPLE = "Simple";
    public static final String MORVALUE = "MORValue";

    private Map<String, ValueExtractor> extractors = new HashMap<>();

    public ValueExtractorFactory()
    {
        extractors.put(SIMPLE,new SimpleValueExtractor());
        extractors.put(SIMPLE_FORMATTED,new SimpleFormattedValueExtractor());
        extractors.put("ManagedEntityProperty",new ManagedEntityPropertyExtractor());
        // Only one cached extractor exists per factory, so every lookup of
        // CachedManagedEntityProperty through this factory shares the same cache.
        extractors.put("CachedManagedEntityProperty",new ManagedEntityPropertyCachedExtractor());
        extractors.put(MORVALUE,new MORValueExtractor());
        extractors.put("ManagementNetwork",new ManagementNetworkValueExtractor());
    }

    public ValueExtractor getValueExtractor(String valueExtractorName)
    {
        ValueExtractor valueExtractor = extractors.get(valueExtractorName);

        // An unknown name, including null, falls back to the Simple extractor instead of failing,
        // so a misspelled method name silently yields plain string conversion.
        if(valueExtractor == null) {
            valueExtractor = extractors.get(SIMPLE);
        }
        return valueExtractor;
    }



}
