package com.evvirex.mdg.dc.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a state that depends on the mode of the data collector
 */
public abstract class DataCollectorModeState extends State {

    private static Logger LOG = LoggerFactory.getLogger(DataCollectorModeState.class);

    /**
     * Subclasses are the states reached from getNextStateByDataCollectorMode: Ready, Stopped and
     * Disabled.
     */
    protected DataCollectorModeState(State.Type type) {
        super(type);

    }
}
