/*
 * State of type Rejected with no entry or exit actions; requests and events still go through the
 * handler maps inherited from State, and it stays in place when none returns a state.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RejectedState extends State {

    private static Logger LOG = LoggerFactory.getLogger(RejectedState.class);

    public RejectedState( ) {
        super(State.Type.Rejected);
    }

	@Override
	public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {

	}

	@Override
	public void onExit(DataCollectorContext dataCollectorContext) {

	}

}
