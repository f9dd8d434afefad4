/* Stand-in for the platform's AgentControlMessageBase: base of the operator commands that EPM services post on the bus (written from its callers). */
package com.evvirex.common.messages.control;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AgentControlMessageBase implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
