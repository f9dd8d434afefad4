package com.evvirex.mdg.dc.fsm.events;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;

/**
 * the basic interface for all data collector fsm event handling logic.
 *
*/
public interface EventHandler<T extends Event> {

    /**
     * @param dataCollectorContext    context of the data Collector that this event is related to.
     * @param event event to handle.
     */
    State handle(DataCollectorContext dataCollectorContext, T event);
}
