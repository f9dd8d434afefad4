/*
 * Hands out a StateMachine that a vCenter context reports its lifecycle callbacks to.
 */
package com.evvirex.vdi.vcenter.dc.fsm;

public interface StateMachineFactory {
	public StateMachine getStateMachine();
}
