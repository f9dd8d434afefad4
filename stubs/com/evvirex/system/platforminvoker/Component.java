/* Stand-in for the platform's component contract: what the platform calls on a component it loads (written from its callers). */
package com.evvirex.system.platforminvoker;

public interface Component {

    enum Status {
        RUNNING,
        STOPPED
    }

    void setContext(ComponentContext ctx);

    void start() throws ComponentError;

    boolean stop() throws ComponentError;

    boolean stop(long milliseconds) throws ComponentError;

    Status getStatus() throws ComponentError;

    Status getShutdownStatus() throws ComponentError;

    void kill() throws ComponentError;

    /**
     * Where the platform hands messages addressed to the component.
     */
    Object getIncomingMessageConsumer();
}
