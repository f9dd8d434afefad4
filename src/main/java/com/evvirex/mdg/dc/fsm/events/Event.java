package com.evvirex.mdg.dc.fsm.events;

/**
 * marker interface that represent the basic event abstraction.
 */
public interface Event {

}
