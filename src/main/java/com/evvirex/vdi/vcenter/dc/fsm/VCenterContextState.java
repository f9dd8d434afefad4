/*
 * Lifecycle states of a vCenter context, used as the states of its transition table.
 */
package com.evvirex.vdi.vcenter.dc.fsm;

public enum VCenterContextState {
	RESTART, INITIALIZING, STOPPED, DESTROYED, MONITORING
}
