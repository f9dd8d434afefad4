/*
 * Decorator for handshake attribute requests: it records the request on the context, then forwards
 * the same request to the wrapped handler. It discards that handler's returned State and returns
 * null itself.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.mdg.dc.messages.HandshakeAttributesMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * stores the handshake attributes on the context and passes the request on to the wrapped handler.
 */
public class HandleHandshakeAttributesMessage implements DataCollectorRequestHandler<HandshakeAttributesMessage> {
    private static Logger LOG = LoggerFactory.getLogger(HandleHandshakeAttributesMessage.class);

    /**
     * Typed for the general request type, so any handler that accepts DataCollectorRequest can be
     * wrapped.
     */
    private DataCollectorRequestHandler<DataCollectorRequest> requestHandler;

    public HandleHandshakeAttributesMessage(DataCollectorRequestHandler<DataCollectorRequest> requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public State handle(DataCollectorContext context, HandshakeAttributesMessage request) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("Enter handle():: {} , {}", context,request.getClass().getName());
        }
        // The attributes are stored before delegating, so the wrapped handler already sees them on
        // the context.
        context.setHandshakeAttributesData(request);
        requestHandler.handle(context, request);

        LOG.trace("Exit handle()::");
        return null;

    }
}
