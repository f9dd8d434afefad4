/*
 * Adapts the untyped Action.execute to a handler typed by its event class T. The cast is
 * unchecked, so an event of another type throws ClassCastException once the subclass override is
 * entered.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.common.fsm.Action;
import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;

/**
 * Same as {@link AbstractVCenterAction}, but with a specific event type
 */
public abstract class AbstractEventHandler<T> implements Action<VCenterContext, VCenterContextState, Object> {
	@Override
	public VCenterContextState execute(VCenterContext context, Object event) {
		return handleEvent(context, (T) event);
	}

	protected abstract VCenterContextState handleEvent(VCenterContext context, T event);
}
