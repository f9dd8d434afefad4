/*
 * Configuration instruction that tells a Data Collector its configuration version, its mode with
 * an optional keep-alive interval, and its log level. Jackson writes these as "cfg_ver", "dcMode"
 * and "logging", the last two as nested objects built from the static inner classes. Every value
 * is set at construction and has no setter, except the keep-alive interval, which is set on the
 * mode object afterwards.
 */
package com.evvirex.mdg.dc.messages;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implementation for the 'configuration' instruction
 *
 * Contains the configuration version, the Data Collector mode and the logging settings
 *
 */
public class SimpleConfigurationInstruction extends DataCollectorInstruction {

    private static Logger LOG = LoggerFactory.getLogger(SimpleConfigurationInstruction.class);

    private String configVersion;

    private DataCollectorMode dataCollectorMode;

    private Logging logging;

    public SimpleConfigurationInstruction(String configVersion, DataCollectorMode dataCollectorMode, Logging logging) {
        super(InstructionType.Configuration);

        this.configVersion = configVersion;
        this.dataCollectorMode = dataCollectorMode;
        this.logging = logging;
    }

    @JsonProperty("cfg_ver")
    public String getConfigVersion() {
        return configVersion;
    }

    @JsonProperty("dcMode")
    public DataCollectorMode getDataCollectorMode() {return dataCollectorMode;}

    @JsonProperty("logging")
    public Logging getLogging() {
        return logging;
    }

    @Override
    public String toString() {
        return "SimpleConfigurationInstruction{" +
                "configVersion='" + configVersion + '\'' +
                ", dataCollectorMode=" + dataCollectorMode +
                ", logging=" + logging +
                '}';
    }

    /**
     * Nested "dcMode" object. The mode is fixed at construction, while keepAliveInterval may be
     * added later through its setter.
     */
    public static class DataCollectorMode {

        private String mode;

        private Integer keepAliveInterval;

        public DataCollectorMode(String mode) {
            this.mode = mode;
        }

        @JsonProperty("mode")
        public String getMode() {return mode;}

        /**
         * Omitted from the JSON while null, so a mode without an interval serializes as just
         * {"mode": ...}.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("keepAliveInterval")
        public Integer getKeepAliveInterval() {
            return keepAliveInterval;
        }

        public void setKeepAliveInterval(Integer keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
        }

        @Override
        public String toString() {
            return "DataCollectorMode{" +
                    "mode='" + mode + '\'' +
                    ", keepAliveInterval=" + keepAliveInterval +
                    '}';
        }
    }

    /**
     * Nested "logging" object carrying a single level string fixed at construction.
     */
    public static class Logging {

        private String logLevel;

        @JsonProperty("logLevel")
        public String getLogLevel() {
            return logLevel;
        }

        public Logging(String logLevel) {
            this.logLevel = logLevel;
        }

        @Override
        public String toString() {
            return "Logging{" +
                    "logLevel='" + logLevel + '\'' +
                    '}';
        }
    }
}
