/*
 * Adds a state machine to, or removes it from, timer inspection; DaTupleGenerator.generate calls
 * unmark before building each tuple.
 */
package com.evvirex.mdg.jda;

import com.evvirex.mdg.jda.statemachine.StateMachine;

public interface OnTimer {
	void markStateMachineForTimerInspection(StateMachine sm);

	void unmarkStateMachineFromTimerInspection(StateMachine sm);
}
