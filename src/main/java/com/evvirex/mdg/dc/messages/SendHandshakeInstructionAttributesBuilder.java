package com.evvirex.mdg.dc.messages;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.mdg.OperationalConfiguration;
import com.evvirex.mdg.dc.DataCollectorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether to ask a collector for handshake attributes, based on stored data and the B2C or
 * B2B mode.
 */
public class SendHandshakeInstructionAttributesBuilder implements InstructionBuilder {

    private static Logger LOG = LoggerFactory.getLogger(SendHandshakeInstructionAttributesBuilder.class);

    private OperationalConfiguration operationalConfiguration;
    /**
     * Every call that requests attributes returns this same instance. Anything set on it therefore
     * appears in all later responses.
     */
    private SendHandshakeAttributesInstruction sendHandshakeAttributesInstruction = new SendHandshakeAttributesInstruction();

    public SendHandshakeInstructionAttributesBuilder(OperationalConfiguration operationalConfiguration) {
        this.operationalConfiguration = operationalConfiguration;
    }

    @Override
    public DataCollectorInstruction build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest) {
        LOG.trace("Enter build():: {}", dataCollectorContext);

        SendHandshakeAttributesInstruction instructionToSend = null;

        boolean shouldRequestForHandshake = shouldRequestForHandshake(dataCollectorContext);

        if (shouldRequestForHandshake) {
            LOG.debug("Requesting for Handshake attributes since they do not exist for data collector {}", dataCollectorContext);

            instructionToSend = sendHandshakeAttributesInstruction;
        }

        LOG.trace("Exit build():: {}", instructionToSend);

        return instructionToSend;
    }

    /**
     * Existing attributes mean never ask. Without them, B2B mode always asks, while B2C mode asks
     * only when the collector's mode equals AgentConfigurationMode.Active. A null mode in B2C
     * therefore means do not ask.
     */
    private boolean shouldRequestForHandshake(DataCollectorContext dataCollectorContext) {
        if (dataCollectorContext.getHandshakeAttributesData() == null) {
            // since there are no handshake attributes, check if it is B2C and if so, can request for handshake attributes IF the DC's mode is ACTIVE

            if (this.operationalConfiguration.isB2CMode()) {
                return AgentConfigurationMode.Active.equals(dataCollectorContext.getDataCollectorMode());
            }

            // B2B mode and no handshake attributes - always request for handshake attributes
            return true;
        }

        // there are handshake attributes already - no need to request for them again
        return false;
    }
}
