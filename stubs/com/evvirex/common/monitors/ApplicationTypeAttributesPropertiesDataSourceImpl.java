/* Stand-in for the platform's attribute catalogue read from one properties file per agent version (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reads an agent version's catalogue: a java.util.Properties XML file with, per application type (the
 * ApplicationType constant name), the attribute type names (AttributeTypes constants) of
 * <pre>
 *   &lt;type&gt;.monitored               Monitored types
 *   &lt;type&gt;.applicationContextuals  Contextual types a monitor may have
 *   &lt;type&gt;.transactionContextuals  Contextual types an activity may have
 * </pre>
 * separated by commas. The application types with at least one key are the ones the version supports.
 */
public class ApplicationTypeAttributesPropertiesDataSourceImpl {

    private static final String MONITORED = "monitored";
    private static final String APPLICATION_CONTEXTUALS = "applicationContextuals";
    private static final String TRANSACTION_CONTEXTUALS = "transactionContextuals";

    public interface PropertiesFileLoader {
        InputStream openAgentFileInputStream(KnownNames.AGENT_VERSION agentVersion) throws MonitorConfigurationException;
    }

    private final PropertiesFileLoader propertiesFileLoader;

    public ApplicationTypeAttributesPropertiesDataSourceImpl(PropertiesFileLoader propertiesFileLoader) {
        this.propertiesFileLoader = propertiesFileLoader;
    }

    /**
     * @return the attributes of every application type the agent version's catalogue lists
     */
    public Map<ApplicationType, ApplicationTypeAttributes> load(KnownNames.AGENT_VERSION agentVersion)
            throws MonitorConfigurationException {
        Properties properties = new Properties();
        try (InputStream in = propertiesFileLoader.openAgentFileInputStream(agentVersion)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            throw new MonitorConfigurationException("failed to read the attribute catalogue of " + agentVersion, e);
        }

        Map<ApplicationType, ApplicationTypeAttributes> attributes = new EnumMap<>(ApplicationType.class);
        for (String key : properties.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            ApplicationType applicationType = dot < 0 ? null : applicationType(key.substring(0, dot));
            String kind = key.substring(dot + 1);
            if (applicationType == null
                    || !(MONITORED.equals(kind) || APPLICATION_CONTEXTUALS.equals(kind) || TRANSACTION_CONTEXTUALS.equals(kind))) {
                throw new MonitorConfigurationException("unknown key [" + key + "] in the attribute catalogue of " + agentVersion);
            }
            if (!attributes.containsKey(applicationType)) {
                String name = applicationType.name();
                attributes.put(applicationType, new ApplicationTypeAttributes(
                        ids(properties.getProperty(name + "." + MONITORED), true),
                        ids(properties.getProperty(name + "." + APPLICATION_CONTEXTUALS), false),
                        ids(properties.getProperty(name + "." + TRANSACTION_CONTEXTUALS), false)));
            }
        }
        return attributes;
    }

    private static ApplicationType applicationType(String name) {
        for (ApplicationType applicationType : ApplicationType.values()) {
            if (applicationType.name().equals(name)) {
                return applicationType;
            }
        }
        return null;
    }

    private static SortedSet<Integer> ids(String names, boolean monitored) throws MonitorConfigurationException {
        SortedSet<Integer> ids = new TreeSet<>();
        if (names == null) {
            return ids;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                ids.add(monitored ? AttributeTypes.Monitored.valueOf(name).getID() : AttributeTypes.Contextual.valueOf(name).getID());
            } catch (IllegalArgumentException e) {
                throw new MonitorConfigurationException("unknown " + (monitored ? "monitored" : "contextual")
                        + " attribute type [" + name + "]", e);
            }
        }
        return ids;
    }
}
