package com.evvirex.epm.events;

/**
 * Carries only the two notification flags. Any combination of client and server notification may
 * be requested.
 */
public class TcpAgentCommDisconnectionRequestEvent implements Event
{
    private boolean notifyClient;
    private boolean notifyServer;

    /**
     * Disconnection request event for the TCP agent comm component
     *
     * @param notifyClient - should we notify the client
     * @param notifyServer - should we notify the server
     */
    public TcpAgentCommDisconnectionRequestEvent(boolean notifyClient, boolean notifyServer)
    {
        this.notifyClient = notifyClient;
        this.notifyServer = notifyServer;
    }

    public boolean isNotifyClient() {
        return notifyClient;
    }

    public boolean isNotifyServer() {
        return notifyServer;
    }
}
