/*
 * Assembles a response by running each configured instruction builder on the same context and
 * request, in the collection's iteration order. Builders that return null contribute nothing. An
 * empty builder collection, or all-null results, therefore gives an empty response.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorContext;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileDataCollectorResponseBuilder implements DataCollectorResponseBuilder {

    private static Logger LOG = LoggerFactory.getLogger(MobileDataCollectorResponseBuilder.class);

    private Collection<InstructionBuilder> instructionBuilders;

    public MobileDataCollectorResponseBuilder(Collection<InstructionBuilder> instructionBuilders) {
        this.instructionBuilders = instructionBuilders;
    }

    @Override
    public DataCollectorResponse build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest) {
        LOG.trace("Enter build()::");

        DataCollectorResponse response = new DataCollectorResponse();

        for (InstructionBuilder instructionBuilder : instructionBuilders) {
            DataCollectorInstruction instruction = instructionBuilder.build(dataCollectorContext, dataCollectorRequest);

            if (instruction != null) {
                // Because the response keys instructions by type, a later builder that produces
                // the same type replaces the earlier builder's instruction.
                response.addInstruction(instruction);
            }
        }

        LOG.trace("Exit build():: {}", response);

        return response;
    }

}
