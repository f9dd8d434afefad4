/*
 * Indexes VDI endpoint attributes by entity type and then by EPA id, and for each source entity
 * type also keeps a separate index of the attributes marked to be copied to another entity type.
 * Both levels are lazy maps, so any lookup of a type not yet seen creates and stores an empty
 * entry, and the getters never return null. configurationHash sums a hash for each entity type's
 * attributes.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.system.common.utils.HashUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAConfiguration implements ConfigurationElement {
    private static Logger LOG = LoggerFactory.getLogger(DAConfiguration.class);

    /**
     * LazyMap.get on a missing key calls the factory and stores the new VDIEntityEPAData, so both
     * getters below also add entries for types they look up.
     */
    private Map<VDIEntityType, VDIEntityEPAData> vdiEntitiesEPA = LazyMap.decorate(new HashMap<VDIEntityType, VDIEntityEPAData>(),
            new Factory() {
                @Override
                public Object create() {
                    return new VDIEntityEPAData();
                }
            });

    /**
     * Attributes are added to what is already held, so a later attribute with the same entity type
     * and EPA id replaces the earlier one.
     */
    public void setEndpointAttributes(List<VDIConfiguration.VDIEndpointAttribute> endpointAttributes) {
        for (VDIConfiguration.VDIEndpointAttribute epa : endpointAttributes) {
            VDIEntityEPAData vdiEntityEPAData = vdiEntitiesEPA.get(epa.getEntityType());
            vdiEntityEPAData.addEPA(epa);
        }
    }

    public Map<Integer, VDIConfiguration.VDIEndpointAttribute> getEndpointAttributes(VDIEntityType vdiEntityType) {
        return vdiEntitiesEPA.get(vdiEntityType).getEndpointAttributes();
    }

    /**
     * Returns an empty map, created and stored in passing, when nothing is copied between these
     * two types.
     */
    public Map<Integer, VDIConfiguration.VDIEndpointAttribute> getCopiedEndpointAttributes(VDIEntityType fromVDIEntityType, VDIEntityType toVDIEntityType) {
        return vdiEntitiesEPA.get(fromVDIEntityType).getCopyToEPA(toVDIEntityType);
    }

    public void setMonitoredAttributes(List<VDIMonitoredAttribute> monitoredAttributes) {

    }

    @Override
    public int configurationHash() {
        int result = 1;
        for (final VDIEntityEPAData vdiEntityEPAData : vdiEntitiesEPA.values()) {
            result += HashUtils.nonOrderedHashCode(vdiEntityEPAData.getEndpointAttributes().values(),
                                                   HashCodeProviders.VDIEndpointAttributeHashCodeProvider);
        }

        return result;
    }

    @Override
    public String toString() {
        return "DAConfiguration{" +
                "vdiEntitiesEPA=" + vdiEntitiesEPA +
                '}';
    }

    class VDIEntityEPAData {
        private Map<Integer, VDIConfiguration.VDIEndpointAttribute> endpointAttributes = new HashMap<>();

        /**
         * FactoryUtils.instantiateFactory(HashMap.class) gives a new empty HashMap for each target
         * type on its first lookup.
         */
        private Map<VDIEntityType, Map<Integer, VDIConfiguration.VDIEndpointAttribute>> copyToEPA =
                LazyMap.decorate(new HashMap<VDIEntityType, Map<Integer, VDIConfiguration.VDIEndpointAttribute>>(),
                        FactoryUtils.instantiateFactory(HashMap.class));

        public VDIEntityEPAData() {
        }

        public Map<Integer, VDIConfiguration.VDIEndpointAttribute> getEndpointAttributes() {
            return endpointAttributes;
        }

        public Map<Integer, VDIConfiguration.VDIEndpointAttribute> getCopyToEPA(VDIEntityType toVdiEntityType) {
            return copyToEPA.get(toVdiEntityType);
        }

        /**
         * The main index keeps every attribute by EPA id; an attribute goes into the copy index
         * only when it names a target entity type, and it is filed there under its own EPA id.
         */
        public void addEPA(VDIConfiguration.VDIEndpointAttribute epa) {
            endpointAttributes.put(epa.getEpaID(), epa);
            if (epa.getCopyToEntityType() != null) {
                copyToEPA.get(epa.getCopyToEntityType()).put(epa.getEpaID(), epa);
            }
        }
    }
}
