/*
 * Base for the states that run before a data collector is configured. It holds the operational
 * configuration that subclasses read to gate their info logging, and it maps a collector mode to
 * the state that follows configuration.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.mdg.OperationalConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * represents a state that handle configuration
 */
public abstract class PreConfiguredState extends State {

    private static Logger LOG = LoggerFactory.getLogger(PreConfiguredState.class);

    protected OperationalConfiguration operationalConfiguration;

    protected PreConfiguredState(Type type) {
        super(type);
    }

    public void setOperationalConfiguration(OperationalConfiguration operationalConfiguration) {
        this.operationalConfiguration = operationalConfiguration;
    }

    /**
     * Active maps to Ready, Stopped to Stopped and Disabled to Disabled; any other mode is logged
     * as an error and falls back to Stopped. A null mode throws NullPointerException from the
     * switch.
     */
    protected State getNextStateByDataCollectorMode(AgentConfigurationMode dataCollectorMode){
        State nextState;
        switch (dataCollectorMode){
            case Active:
                nextState = stateFactory.getState(State.Type.Ready);
                break;
            case Stopped:
                nextState = stateFactory.getState(State.Type.Stopped);
                break;
            case Disabled:
                nextState = stateFactory.getState(State.Type.Disabled);
                break;
            default:
                LOG.error("failed to next state for collector mode {} , stopping collector",dataCollectorMode);
                nextState = stateFactory.getState(State.Type.Stopped);
        }
        return nextState;
    }    



}
