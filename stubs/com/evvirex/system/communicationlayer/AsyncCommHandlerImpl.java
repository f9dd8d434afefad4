/*
 * Stand-in for the platform's message-bus client: hands every message to the in-process EPM-services
 * stand-in (EpmServicesStandIn), and takes the answers and EPM services' own messages for its component
 * on the component's event bus (written from its callers).
 */
package com.evvirex.system.communicationlayer;

import com.google.common.eventbus.EventBus;

import java.io.Serializable;

public class AsyncCommHandlerImpl implements AsyncCommHandler {
    public static final long DEFAULT_TIMEOUT_MILLIS = 60000;

    private EpmServicesAsyncCommHandlerConfiguration configuration;
    private EventBus eventBus;

    public AsyncCommHandlerImpl() {
    }

    public AsyncCommHandlerImpl(EpmServicesAsyncCommHandlerConfiguration configuration, EventBus eventBus) {
        this.configuration = configuration;
        setEventBus(eventBus);
    }

    /**
     * The bus that gets answers to requests sent without a callback, and the messages EPM services send
     * to the component.
     */
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        register();
    }

    private void register() {
        if (configuration != null && eventBus != null) {
            EpmServicesStandIn.getInstance().register(configuration.getDestination(), eventBus);
        }
    }

    private CLDestination from() {
        if (configuration == null) {
            throw new IllegalStateException("AsyncCommHandlerImpl has no configuration");
        }
        return configuration.getDestination();
    }

    @Override
    public void sendMessage(Serializable message) {
        EpmServicesStandIn.getInstance().send(from(), CLDestination.EpmServices, message);
    }

    @Override
    public void sendRequestNoWait(Serializable request) {
        sendRequestNoWait(request, null);
    }

    @Override
    public void sendRequestNoWait(Serializable request, Callback callback) {
        sendRequestNoWait(request, callback, DEFAULT_TIMEOUT_MILLIS);
    }

    public void sendRequestNoWait(Serializable request, Callback callback, long timeout) {
        EpmServicesStandIn.getInstance().request(from(), request, callback, timeout, eventBus);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T sendRequestAndWait(Serializable request) {
        return (T) EpmServicesStandIn.getInstance().answer(from(), request);
    }
}
