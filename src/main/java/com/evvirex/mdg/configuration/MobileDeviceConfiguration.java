/*
 * Holds a mobile device's data-collector mode and log level, with no setters, and supplies
 * equality, a hash code and a configuration hash. The hash code and the configuration hash are
 * both built from these two values.
 */
package com.evvirex.mdg.configuration;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.model.agent.AgentConfigurationMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mobile device configuration
 */
public class MobileDeviceConfiguration  implements ConfigurationElement {

    private static Logger LOG = LoggerFactory.getLogger(MobileDeviceConfiguration.class);

    private AgentConfigurationMode dataCollectorsState;

    private AgentLogLevel logLevel;

    public MobileDeviceConfiguration(AgentConfigurationMode dataCollectorsState, AgentLogLevel logLevel) {
        this.dataCollectorsState = dataCollectorsState;
        this.logLevel = logLevel;
    }

    public AgentConfigurationMode getDataCollectorsMode() {
        return dataCollectorsState;
    }

    public AgentLogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobileDeviceConfiguration that = (MobileDeviceConfiguration) o;

        // Enum constants are singletons, so comparing with != is the same as comparing with
        // equals().
        if (dataCollectorsState != that.dataCollectorsState) return false;
        if (logLevel != that.logLevel) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This uses the enum names' string hashes instead of Enum.hashCode(), which is
        // identity-based, so the value is the same across JVM runs. A null field adds 0.
        int result = dataCollectorsState != null ? dataCollectorsState.name().hashCode() : 0;
        result = 31 * result + (logLevel != null ? logLevel.name().hashCode() : 0);
        return result;
    }

    @Override public int configurationHash() {
        // This is the same formula as hashCode() but without null guards, so both fields must be
        // non-null or it throws NullPointerException. When both are set, the result equals
        // hashCode().
        int result = dataCollectorsState.name().hashCode();
        result = 31 * result + logLevel.name().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MobileDeviceConfiguration{" +
                "dataCollectorsMode=" + dataCollectorsState +
                ", logLevel=" + logLevel +
                '}';
    }
}
