/*
 * Reads a property either from the given managed entity or from its nearest ancestor of a
 * requested type, and caches the result. extractParameters holds semicolon-separated key=value
 * pairs, such as Type=Datacenter;Property=name. On a cache miss, fetchPropertyValue parses these
 * pairs. If the entity already has the requested type, it reads the property through the parent
 * class. Otherwise it resolves the parent and calls extractValue again, so the walk goes up one
 * level per call until the type matches or no parent exists.
 */
package com.evvirex.vdi.vcenter.dc.attributes.extractors;

import com.evvirex.system.common.cache.EHCacheProvider;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedEntityPropertyCachedExtractor extends ManagedEntityPropertyExtractor
{
    private static Logger LOG = LoggerFactory.getLogger(ManagedEntityPropertyCachedExtractor.class);

    /**
     * The random UUID suffix gives each extractor instance its own distinct cache name.
     */
    private EHCacheProvider<String,String> propertyValues = new EHCacheProvider("VDI:ManagedEntityPropertyCached"+ UUID.randomUUID(),8000,false,-1, 0L, TimeUnit.MINUTES.toSeconds(30));


    @Override
    public String extractValue(ServiceInstance si, ManagedObjectReference mor, String extractParameters)
    {
        String value;
        if(LOG.isTraceEnabled())
            LOG.trace("Enter extractValue():: {} , extractParameters[{}]", VCenterToStringUtils.toString(mor),extractParameters);

        // For a VirtualMachine with value vm-42 and parameters Type=Datacenter;Property=name, the
        // key is VirtualMachine:vm-42:Type=Datacenter;Property=name, so different parameters on
        // one entity are cached separately.
        String key = mor.getType() + ":" + mor.getVal() +":" + extractParameters;

        if(propertyValues.containsKey(key)) {
            value = propertyValues.get(key);

        } else {
            LOG.debug("Key [{}] does not exist in cache , retrieving it from mor",key);

            value = fetchPropertyValue(si, mor, extractParameters);
            LOG.debug("adding value [{}] to key [{}] cache",value, key);
            // Empty results are cached as well, so a lookup that produced an empty string returns
            // it from the cache without another server call while the entry remains.
            propertyValues.put(key,value);
        }
        LOG.trace("Exit extractValue():: {}", value);
        return value;
    }

    private String fetchPropertyValue(ServiceInstance si, ManagedObjectReference mor, String extractParameters) {
        if(LOG.isTraceEnabled())
            LOG.trace("Enter fetchPropertyValue():: {}, extractParameters[{}]", VCenterToStringUtils.toString(mor),extractParameters);

        String propertyValue = "";
        PropertyParameters propertyParameters = parseExtractParameters(mor, extractParameters);

        // When no Type pair is given, morType defaults to the entity's own type, so the property
        // is always read directly from the entity.
        if(mor.getType().equals(propertyParameters.getMorType())) {
            LOG.debug("retrieving property [{}] from mor ",propertyParameters.getPropertyPath());
            propertyValue = super.extractValue(si,mor , propertyParameters.getPropertyPath());
        } else {
            LOG.debug("Going one level up to parent object to retrieve property");
            ManagedEntity managedEntity = MorUtil.createExactManagedEntity(si.getServerConnection(),mor);
            if(managedEntity!=null) {
                ManagedEntity managedEntityParent = managedEntity.getParent();
                if(managedEntityParent!=null){
                    // The recursion goes through extractValue rather than fetchPropertyValue, so
                    // each ancestor visited on the way up stores its own cache entry under its own
                    // key.
                    propertyValue = extractValue(si,managedEntityParent.getMOR(), extractParameters);
                } else {
                    LOG.error("cant extract property [{}] since parent does not exist for entity [{}] ",extractParameters,
                            VCenterToStringUtils.toString(managedEntity.getMOR()));
                }
            } else {
                LOG.error("cant extract property [{}] since i failed to find ManagedEntity for mor[{}]",extractParameters,
                        VCenterToStringUtils.toString(mor));
            }
        }
        LOG.trace("Exit fetchPropertyValue():: {}",propertyValue);
        return propertyValue;
    }

    private PropertyParameters parseExtractParameters(ManagedObjectReference mor, String extractParameters) {

        String morType = mor.getType();
        String propertyName = "";
        // Keys other than Type and Property are ignored, and if a key repeats, the last occurrence
        // wins.
        String[] params = extractParameters.split(";");
        for(String param : params) {
            String[] paramKeyValue = param.split("=");
            if("Type".equals(paramKeyValue[0])) {
                morType = paramKeyValue[1];
            } else if("Property".equals(paramKeyValue[0])) {
                propertyName = paramKeyValue[1];
            }
        }
        // The exception is not caught in this class and propagates out of extractValue to the
        // caller.
        if(StringUtils.isEmpty(propertyName)) {
            throw new IllegalArgumentException("property name is empty in extractParameters[" + extractParameters +"]");
        }
        return new PropertyParameters(morType,propertyName);
    }


    /**
     * Holds the parsed target type and property path for a single lookup.
     */
    class PropertyParameters
    {
        private String morType;
        private String propertyPath;

        PropertyParameters(String morType, String propertyName)
        {
            this.morType = morType;
            this.propertyPath = propertyName;
        }

        public String getMorType()
        {
            return morType;
        }

        public String getPropertyPath()
        {
            return propertyPath;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("PropertyParameters{");
            sb.append("morType='").append(morType).append('\'');
            sb.append(", propertyPath='").append(propertyPath).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
