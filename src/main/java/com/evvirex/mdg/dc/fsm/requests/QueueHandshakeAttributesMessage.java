/*
 * Only stores a handshake attributes message on the context, with no processing and no forwarding
 * to another handler; returns null.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.HandshakeAttributesMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueHandshakeAttributesMessage implements DataCollectorRequestHandler<HandshakeAttributesMessage> {
    private static Logger LOG = LoggerFactory.getLogger(QueueHandshakeAttributesMessage.class);

    @Override
    public State handle(DataCollectorContext context, HandshakeAttributesMessage message) {
        LOG.trace("Enter handle():: {}",context);
        // The handler has no state apart from its logger, so a single instance can be shared
        // across contexts.
        context.setHandshakeAttributesData(message );
        LOG.trace("Exit handle()::");
        return null;
    }
}
