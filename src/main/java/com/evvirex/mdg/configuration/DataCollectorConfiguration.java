/*
 * Holds a data collector's mode, log level, general settings map and list of included events, all
 * fixed at construction, and offers two hashes over them. hashCode tolerates null fields, while
 * configurationHash dereferences every field and hashes enum names instead of the enum constants
 * themselves. Both hashes pass includeEvents through an order-insensitive helper, while equals
 * compares that list in order.
 */
package com.evvirex.mdg.configuration;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.system.common.utils.HashUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCollectorConfiguration implements ConfigurationElement{
    private static Logger LOG = LoggerFactory.getLogger(DataCollectorConfiguration.class);

    private AgentConfigurationMode dataCollectorState;
    private AgentLogLevel logLevel;
    private Map<String, String> generalSettings;
    private List<String> includeEvents;

    /**
     * Keeps the passed map and list references as given, so later changes the caller makes to them
     * show through the getters, equals and both hashes.
     */
    public DataCollectorConfiguration(AgentConfigurationMode dataCollectorState, AgentLogLevel logLevel, Map<String, String> generalSettings, List<String> includeEvents) {
        this.dataCollectorState = dataCollectorState;
        this.logLevel = logLevel;
        this.generalSettings = generalSettings;
        this.includeEvents = includeEvents;
    }

    public AgentConfigurationMode getDataCollectorMode() {
        return dataCollectorState;
    }

    public AgentLogLevel getLogLevel() {
        return logLevel;
    }

    public Map<String, String> getGeneralSettings() {
        return generalSettings;
    }

    public List<String> getIncludeEvents() {
        return includeEvents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataCollectorConfiguration that = (DataCollectorConfiguration) o;

        // Enum fields compare by identity; the map and list compare by content, and the list
        // comparison depends on element order.
        if (dataCollectorState != that.dataCollectorState) return false;
        if (generalSettings != null ? !generalSettings.equals(that.generalSettings) : that.generalSettings != null)
            return false;
        if (includeEvents != null ? !includeEvents.equals(that.includeEvents) : that.includeEvents != null)
            return false;
        if (logLevel != that.logLevel) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = dataCollectorState != null ? dataCollectorState.hashCode() : 0;
        result = 31 * result + (logLevel != null ? logLevel.hashCode() : 0);
        result = 31 * result + (generalSettings != null ? generalSettings.hashCode() : 0);
        // Lists that hold the same events in a different order get the same hash here, although
        // equals treats them as different.
        result = 31 * result + HashUtils.nonOrderedHashCode(includeEvents);
        return result;
    }

    @Override
    public int configurationHash() {
        // Hashes name() strings, whose value String.hashCode defines, rather than the enum
        // constants, whose hashCode is the identity hash. Every field must be non-null here, or a
        // NullPointerException is thrown.
        int result = dataCollectorState.name().hashCode();
        result = 31 * result + logLevel.name().hashCode();
        result = 31 * result + generalSettings.hashCode();
        result = 31 * result + HashUtils.nonOrderedHashCode(includeEvents);
        return result;
    }

    @Override
    public String toString() {
        return "DataCollectorConfiguration{" +
                "dataCollectorState=" + dataCollectorState +
                ", logLevel=" + logLevel +
                ", generalSettings=" + generalSettings +
                ", includeEvents='" + includeEvents + '\'' +
                '}';
    }
}
