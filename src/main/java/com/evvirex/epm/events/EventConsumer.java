/*
 * EventManager calls init, then start, then getInterest once, then handle for each matching event.
 */
package com.evvirex.epm.events;

public interface EventConsumer<V extends Event> {

    public void init(EventManager parent);

    public Class[] getInterest();

    public void start();

    public void handle(V event);

    public void stop();
}
