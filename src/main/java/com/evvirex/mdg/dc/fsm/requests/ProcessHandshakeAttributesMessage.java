/*
 * Sends the raw attribute data of a handshake attributes message to the DA processor as
 * DaRawEvents. The data is paired with the app key and package version from the context and the
 * message's external IP, and the method returns null.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.HandshakeAttributesMessage;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaRawEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessHandshakeAttributesMessage implements DataCollectorRequestHandler<HandshakeAttributesMessage>{
    private static Logger LOG = LoggerFactory.getLogger(ProcessHandshakeAttributesMessage.class);
    private final DA da;

    public ProcessHandshakeAttributesMessage(DA da) {
        this.da = da;
    }

    @Override
    public State handle(DataCollectorContext context, HandshakeAttributesMessage message) {
        LOG.trace("Enter handle():: {} ", context);
        // Only the raw attribute data is passed on; this handler does not store the attributes on
        // the context.
        da.processEndpointEvents(context, new DaRawEvents(message.getAttributesRawData() ,
                context.getKey().getAppKey() ,
                context.getPackageVersion() ,
                message.getExternalIP()) );
        LOG.trace("Exit handle()::");
        return null;
    }

}
