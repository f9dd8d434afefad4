/*
 * Queues events and hands each one to the consumers registered for its exact class, on the task's
 * own loop. Producers call handle or handleMessage, or post a GRRawDataConfigurationChanged to the
 * Guava EventBus; each of these only adds to a concurrent queue, and doOnce later polls one event
 * per pass and runs handleEvent. start must run first: it builds the map from class to consumers,
 * and until then every event is dropped with a warning. stop clears the queue, drops the
 * EndpointManager reference and asks the loop to end.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.consumers.epmcontrol.AgentControlEventConsumer;
import com.evvirex.epm.consumers.epmcontrol.AgentLogSaveEventConsumer;
import com.evvirex.epm.consumers.epmcontrol.AgentSelfDisableEventConsumer;
import com.evvirex.epm.consumers.epmcontrol.AgentSelfStopEventConsumer;
import com.evvirex.epm.core.AgentHealthMonitor;
import com.evvirex.epm.core.Configurator;
import com.evvirex.system.common.InterruptibleTask;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManager extends InterruptibleTask implements IEventManager,
        IncomingMessageConsumer {

    private static final Logger logger = LoggerFactory.getLogger(EventManager.class);
    /**
     * Keyed by exact event class; filled only in configureAggregators, so lookups before start
     * find nothing.
     */
    private Map<Class, List<EventConsumer>> eventConsumersMap = new HashMap<Class, List<EventConsumer>>();
    private EndpointManager epm;

    private Queue<Event> eventQueue;
    private EventBus eventBus;
    private Configurator configurator;
    private List<EventConsumer> eventConsumers;

    // Event Consumers
    private final static Class[] consumerClasses = new Class[] {
            AgentControlEventConsumer.class,
            AgentLogSaveEventConsumer.class,
            AgentSelfStopEventConsumer.class,
            AgentSelfDisableEventConsumer.class };

    /* Dependency injection based constructor */
    public EventManager(EndpointManager epm,
            Configurator configurator,
            EventBus eventBus,
            List<EventConsumer> eventConsumers) {
        logger.info("EventManager construction started");
        this.configurator = configurator;
        // Sets up the task loop's idle sleep period and health monitor from the configurator.
        init(this.configurator.getThreadIdleSleepPeriod(), AgentHealthMonitor.getMonitor());
        this.epm = epm;
        eventQueue = new ConcurrentLinkedQueue<Event>();
        this.eventConsumers = eventConsumers;
        this.eventBus = eventBus;
        // Registering comes after the queue exists, so an event posted to the subscriber can
        // already be enqueued.
        this.eventBus.register(this);
        logger.info("EventManager construction finished");
    }

    /**
     * Adds to the same list that start walks; a consumer added after start is never initialized,
     * started or mapped to its interests.
     */
    public void registerConsumer(EventConsumer eventConsumer) {
        eventConsumers.add(eventConsumer);
    }

    /**
     * Builds the built-in consumer classes through their public no-argument constructors and
     * appends them to the injected list. It then calls init, start and getInterest on every
     * consumer and files it under each interest class. A consumer that lists the same class twice
     * is filed twice and handles each such event twice.
     */
    @SuppressWarnings("unchecked")
    private void configureAggregators() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Register built-in consumers
        for (Class consumerClass : consumerClasses) {
            EventConsumer consumer = (EventConsumer) consumerClass.newInstance();
            eventConsumers.add(consumer);
        }
        // Initialize consumers
        for (EventConsumer consumer : eventConsumers) {
            consumer.init(this);
            consumer.start();
            Class[] interests = consumer.getInterest();
            for (Class interest : interests) {
                List<EventConsumer> list = eventConsumersMap.get(interest);
                if (list == null) {
                    list = new LinkedList<EventConsumer>();
                    eventConsumersMap.put(interest, list);
                }
                list.add(consumer);
            }
        }
    }

    public void start() {
        logger.info("EventManager starting");
        // Any failure in reflection or in a consumer aborts start as an unchecked exception.
        try {
            configureAggregators();
        } catch (Exception e) {
            throw new RuntimeException("failed to configure aggregators", e);
        }
        logger.info("EventManager started");
    }

    public void stop() {
        logger.info("EventManager stopping");
        // From here on, getEndpointManager returns null.
        epm = null;
        if (eventQueue != null) {
            eventQueue.clear();
        }
        pleaseStop();
        logger.info("EventManager stopped");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doOnce() throws InterruptedException {
        // Polls without blocking; when the queue is empty this pass sleeps through idle instead of
        // spinning.
        Event event = eventQueue.poll();
        if (event == null) {
            idle();
            return;
        }
        handleEvent(event);
    }

    @SuppressWarnings("rawtypes")
    private void handleEvent(Event event) {
        Class eventClass = event.getClass();
        // The lookup uses the exact class, so a subclass event with no entry of its own does not
        // reach consumers of its superclass.
        List<EventConsumer> consumers = eventConsumersMap.get(eventClass);
        if (consumers == null) {
            logger.warn("Object of type " + eventClass.getName() + " does not have a matching consumers");
        }
        else {
            // Holds the list's lock, so dispatch for one class runs one consumer at a time across
            // threads, including callers of handleNow.
            synchronized (consumers) {
                for (EventConsumer consumer : consumers) {
                    consumer.handle(event);
                }
            }
        }
    }

    @Override
    protected void notifyNextOfKeen() {
    }

    /**
     * Called by the Guava EventBus registered in the constructor; the event is queued, not handled
     * on the posting thread.
     */
    @Subscribe
    public void handleGRRawDataConfigurationChanged(GRRawDataConfigurationChanged event) {
        handle(event);
    }

    @Override
    public void handle(Event event) {
        eventQueue.add(event);
    }

    @Override
    public void handleMessage(IncomingMessage incomingMessage) {
        // The message is queued as an Event and dispatched by its exact class like any other
        // event.
        eventQueue.add(incomingMessage);
    }

    /**
     * Dispatches at once on the caller's thread, bypassing the queue and its order.
     */
    public void handleNow(Event event) {
        handleEvent(event);
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public EndpointManager getEndpointManager() {
        return epm;
    }

}
