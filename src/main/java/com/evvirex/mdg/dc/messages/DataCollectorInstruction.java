/*
 * Base for instructions sent to a data collector; it holds a type fixed at construction that is
 * kept out of the JSON.
 */
package com.evvirex.mdg.dc.messages;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class DataCollectorInstruction {

    private InstructionType instructionType;

    @JsonIgnore
    public InstructionType getInstructionType() {
        return instructionType;
    }

    protected DataCollectorInstruction(InstructionType instructionType) {
        this.instructionType = instructionType;
    }

}
