/*
 * Unconditional transition: execute ignores both the context and the event and returns the state
 * fixed at construction.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;

public class GotoState extends AbstractVCenterAction {
	VCenterContextState nextState;

	public GotoState(VCenterContextState nextState) {
		this.nextState = nextState;
	}

	@Override
	public VCenterContextState execute(VCenterContext context, Object event) {
		return nextState;
	}
}
