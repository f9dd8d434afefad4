/*
 * Configuration instruction whose JSON form carries a version string ("cfg_ver") plus separate
 * "General", "Operational" and "Monitoring" sections. The monitoring section nests an
 * "EventFilters" object whose "INCLUDE_REPORTS" list is written by a custom serializer. Instances
 * get their values through the constructor and expose them only through the annotated getters.
 */
package com.evvirex.mdg.dc.messages;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * in this instruction we add config version and delegate the configuration to generalParams,operationalParams
 */
public class CompoundConfigurationInstruction extends DataCollectorInstruction {
    private static Logger LOG = LoggerFactory.getLogger(SimpleConfigurationInstruction.class);

    private String configVersion;
    /**
     * These empty initial maps are replaced by whatever the constructor receives, including null.
     */
    private Map<String , String> generalParams = new HashMap<>();
    private Map<String , String> operationalParams = new HashMap<>();
    private Monitoring monitoring;

    public CompoundConfigurationInstruction(String configVersion, Map<String, String> generalParams, Map<String, String> operationalParams, Monitoring monitoring) {
        // Fixes the instruction type as Configuration; DataCollectorInstruction keeps that type
        // out of the JSON.
        super(InstructionType.Configuration);
        this.configVersion = configVersion;
        this.generalParams = generalParams;
        this.operationalParams = operationalParams;
        this.monitoring = monitoring;
    }


    @JsonProperty("cfg_ver")
    public String getConfigVersion() {
        return configVersion;
    }

    @JsonProperty("Monitoring")
    public Monitoring getMonitoring() {
        return monitoring;
    }

    @JsonProperty("General")
    public Map<String, String> getGeneralParams() {
        return generalParams;
    }

    @JsonProperty("Operational")
    public Map<String, String> getOperationalParams() {
        return operationalParams;
    }

    @Override
    public String toString() {
        return "CompoundConfigurationInstruction{" +
                "configVersion='" + configVersion + '\'' +
                ", generalParams=" + generalParams +
                ", operationalParams=" + operationalParams +
                '}';
    }

    /**
     * Adds one nesting level, so the filters appear under "Monitoring" and then "EventFilters" in
     * the JSON.
     */
    public static class Monitoring {
        private EventFilters eventFilters;

        public Monitoring(EventFilters eventFilters) {
            this.eventFilters = eventFilters;
        }

        @JsonProperty("EventFilters")
        public EventFilters getEventFilters() {
            return eventFilters;
        }
    }

    public static class EventFilters {
        private List<String> includeEvents;

        public EventFilters(List<String> includeEvents) {
            this.includeEvents = includeEvents;
            // A null list becomes an empty list, so the serializer below never receives null and
            // writes [] for it.
            if (this.includeEvents == null ) {
                this.includeEvents = Collections.EMPTY_LIST;
            }
        }

        @JsonSerialize(using = IncludeEventsSerializer.class)
        @JsonProperty("INCLUDE_REPORTS")
        public List<String> getIncludeEvents() {
            return includeEvents;
        }
    }

    /**
     * Writes the list as a JSON array whose items are emitted raw, with no quoting or escaping, so
     * each string must already be valid JSON text.
     */
    public static class IncludeEventsSerializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            List<String> events = (List<String>) value;

            jgen.writeStartArray();
            if( !events.isEmpty() ) {
                // The commas are written by hand because raw writes add no separators. For
                // example, items "1" and "2" produce [1,2], and a single item x produces [x].
                jgen.writeRaw(events.get(0));
                for (int i = 1; i < events.size(); i++) {
                    jgen.writeRaw(",");
                    jgen.writeRaw(events.get(i));
                }
            }
            jgen.writeEndArray();
        }
    }

}
