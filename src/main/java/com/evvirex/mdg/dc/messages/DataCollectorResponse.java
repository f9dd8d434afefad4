/*
 * Collects the instructions returned to a Data Collector, keyed by instruction type, so a response
 * holds at most one instruction of each type. Builders fill it through addInstruction, and isEmpty
 * tells callers whether anything was added.
 */
package com.evvirex.mdg.dc.messages;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class DataCollectorResponse {

    private Map<InstructionType, DataCollectorInstruction> instructions = new HashMap<InstructionType, DataCollectorInstruction>();

    @JsonProperty("instructions")
    public Map<InstructionType, DataCollectorInstruction> getInstructions() {
        return instructions;
    }

    public void addInstruction(DataCollectorInstruction instruction) {
        // A second instruction of the same type replaces the first; two SendLogs instructions
        // leave only the later one.
        instructions.put(instruction.getInstructionType(), instruction);
    }

    @Override
    public String toString() {
        return "DataCollectorResponse{" +
                "instructions=" + instructions +
                '}';
    }

    /**
     * Kept out of the JSON; without this annotation Jackson would read isEmpty as an "empty"
     * property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return this.instructions.isEmpty();
    }
}
