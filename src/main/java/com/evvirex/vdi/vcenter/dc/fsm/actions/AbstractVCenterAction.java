package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.common.fsm.Action;
import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;

/**
 * Base class for vCenter Actions
 */
public abstract class AbstractVCenterAction implements Action<VCenterContext, VCenterContextState, Object> {
}
