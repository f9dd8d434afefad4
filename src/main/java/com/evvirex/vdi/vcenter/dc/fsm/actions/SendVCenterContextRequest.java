/*
 * Reusable after-enter hook. Each time its state is entered, it posts one
 * BasicVCenterContextRequest carrying the context's name and the request type fixed at
 * construction.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.common.fsm.AfterEnterAction;
import com.evvirex.vdi.vcenter.dc.BasicVCenterContextRequest;
import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendVCenterContextRequest implements AfterEnterAction<VCenterContextState, VCenterContext> {

    private static Logger LOG = LoggerFactory.getLogger(SendVCenterContextRequest.class);

    private EventBus eventBus;
    private BasicVCenterContextRequest.RequestType requestType;

    public SendVCenterContextRequest(EventBus eventBus, BasicVCenterContextRequest.RequestType requestType) {
        this.eventBus = eventBus;
        this.requestType = requestType;
    }

    @Override
    public void afterEnter(VCenterContextState previousState, VCenterContext context, Object event) {
        LOG.info("Requesting {} for  {}", requestType, context);
        // The request carries the name, not the context object. If no subscriber handles it,
        // Guava's EventBus republishes it as a DeadEvent.
        eventBus.post(new BasicVCenterContextRequest(context.getName(), requestType));
    }

}
