/*
 * SendHandshakeAttributes instruction that asks a Data Collector for its handshake attributes,
 * with an optional list of attribute names.
 */
package com.evvirex.mdg.dc.messages;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendHandshakeAttributesInstruction extends DataCollectorInstruction {

    private static Logger LOG = LoggerFactory.getLogger(SendHandshakeAttributesInstruction.class);

    private Collection<String> attributes = null;

    public SendHandshakeAttributesInstruction() {
        super(InstructionType.SendHandshakeAttributes);
    }

    public void setAttributes(Collection<String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Left out of the JSON while null, so an instruction with no list set carries only its
     * inherited properties.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("attributes")
    public Collection<String> getAttributes() {
        return attributes;
    }
}
