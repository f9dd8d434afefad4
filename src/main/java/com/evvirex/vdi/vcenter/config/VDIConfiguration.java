/*
 * Models the whole VDI configuration as a version number plus a DC section and a DA section, and
 * defines VDIEndpointAttribute, the value type that DCConfiguration groups by entity type. The
 * sections are set after construction, so either stays null until its setter runs.
 * configurationHash covers only the sections and not the version, which lets
 * VDIConfigurationManager tell a configuration whose content changed from one that only carries a
 * higher version.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.vdi.VDIEntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the VDI Configuration "root" object
 */
public class VDIConfiguration implements ConfigurationElement {
    private static Logger LOG = LoggerFactory.getLogger(VDIConfiguration.class);

    private DCConfiguration dcConfiguration;
    private DAConfiguration daConfiguration;
    /**
     * Ordering key only: VDIConfigurationManager applies a configuration only when this is higher
     * than the current one, and it takes no part in configurationHash.
     */
    private int version;

    public VDIConfiguration(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public DCConfiguration getDcConfiguration() {
        return dcConfiguration;
    }

    public void setDcConfiguration(DCConfiguration dcConfiguration) {
        this.dcConfiguration = dcConfiguration;
    }

    public DAConfiguration getDaConfiguration() {
        return daConfiguration;
    }

    public void setDaConfiguration(DAConfiguration daConfiguration) {
        this.daConfiguration = daConfiguration;
    }

    @Override
    public int configurationHash() {
        // A null section contributes 0; e.g. no DC section and a DA hash of 5 give 31 * 0 + 5 = 5.
        int result =  dcConfiguration != null ? dcConfiguration.configurationHash() : 0;
        result = 31 * result + (daConfiguration != null ? daConfiguration.configurationHash() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VDIConfiguration{" +
                "dcConfiguration=" + dcConfiguration +
                ", daConfiguration=" + daConfiguration +
                '}';
    }

    /**
     * Describes one property to read from a host or virtual machine, how its value is extracted,
     * and an optional copy-to entity type and epa id; the fields have no setters, so an instance
     * keeps its values after construction.
     */
    public static class VDIEndpointAttribute implements ConfigurationElement {

        private static Logger LOG = LoggerFactory.getLogger(VDIEndpointAttribute.class);

        private int epaID;
        private VDIEntityType entityType;
        private String propertyName;
        private String valueExtractionMethod;
        private String extractParameters;
        private VDIEntityType copyToEntityType;
        /**
         * Boxed so that having no copy-to id is expressed as null.
         */
        private Integer copyToEpaId;

        /**
         * Leaves extractParameters, copyToEntityType and copyToEpaId null.
         */
        public VDIEndpointAttribute(int epaID, VDIEntityType entityType, String propertyName, String valueExtractionMethod) {
            this(epaID, entityType, propertyName, valueExtractionMethod, null, null, null);
        }

        public VDIEndpointAttribute(int epaID, VDIEntityType entityType, String propertyName, String valueExtractionMethod, String extractParameters, VDIEntityType copyToEntityType, Integer copyToEpaId) {
            this.epaID = epaID;
            this.entityType = entityType;
            this.propertyName = propertyName;
            this.valueExtractionMethod = valueExtractionMethod;
            this.extractParameters = extractParameters;
            this.copyToEntityType = copyToEntityType;
            this.copyToEpaId = copyToEpaId;
        }

        public int getEpaID() {
            return epaID;
        }

        public VDIEntityType getCopyToEntityType() {
            return copyToEntityType;
        }

        public String getExtractParameters() {
            return extractParameters;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public VDIEntityType getEntityType() {
            return entityType;
        }

        public Integer getCopyToEpaId() {
            return copyToEpaId;
        }

        public String getValueExtractionMethod() {
            return valueExtractionMethod;
        }

        @Override
        public String toString() {
            return "VDIEndpointAttribute{" +
                    "epaID=" + epaID +
                    ", entityType=" + entityType +
                    ", propertyName='" + propertyName + '\'' +
                    ", valueExtractionMethod='" + valueExtractionMethod + '\'' +
                    ", extractParameters='" + extractParameters + '\'' +
                    ", copyToEntityType=" + copyToEntityType +
                    ", copyToEpaId=" + copyToEpaId +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VDIEndpointAttribute that = (VDIEndpointAttribute) o;

            if (epaID != that.epaID) return false;
            if (copyToEntityType != that.copyToEntityType) return false;
            if (copyToEpaId != null ? !copyToEpaId.equals(that.copyToEpaId) : that.copyToEpaId != null) return false;
            if (entityType != that.entityType) return false;
            if (extractParameters != null ? !extractParameters.equals(that.extractParameters) : that.extractParameters != null)
                return false;
            if (propertyName != null ? !propertyName.equals(that.propertyName) : that.propertyName != null)
                return false;
            if (valueExtractionMethod != null ? !valueExtractionMethod.equals(that.valueExtractionMethod) : that.valueExtractionMethod != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // e.g. epaID -1 with every other field null gives -1 multiplied by 31 six times,
            // -887503681, which still fits in an int.
            int result = epaID;
            // Enum fields hash by name() rather than their own hashCode, which is identity-based
            // in Java and can differ between JVM runs, so equal content gives the same value in
            // every process.
            result = 31 * result + (entityType != null ? entityType.name().hashCode() : 0);
            result = 31 * result + (propertyName != null ? propertyName.hashCode() : 0);
            result = 31 * result + (valueExtractionMethod != null ? valueExtractionMethod.hashCode() : 0);
            result = 31 * result + (extractParameters != null ? extractParameters.hashCode() : 0);
            result = 31 * result + (copyToEntityType != null ? copyToEntityType.name().hashCode() : 0);
            result = 31 * result + (copyToEpaId != null ? copyToEpaId.hashCode() : 0);
            return result;
        }

        @Override
        public int configurationHash() {
            // Reuses hashCode, so equal attributes always give equal configuration hashes.
            return hashCode();
        }
    }
}
