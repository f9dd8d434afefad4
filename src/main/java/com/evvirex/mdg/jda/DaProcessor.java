/*
 * Runs one endpoint-event processor on a single-threaded scheduled executor, so event batches,
 * configuration changes and two periodic timer scans all run one after another on the same thread
 * and share plain maps without locks. Each batch is parsed into application events. Each event
 * first offers itself to the endpoint's kept state machines, which end and emit tuples on a match,
 * and then starts new machines from the relevant activities. Endpoint attributes events are merged
 * and reported once per batch. Timer scans end machines whose transition timers fire and drop
 * expired machines, and a shared atomic counter tracks the kept machines against a configurable
 * limit.
 */
package com.evvirex.mdg.jda;

import static com.evvirex.mdg.jda.DAStatsType.*;

import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.configuration.DaConfiguration;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.dictionaries.EndpointDictionary;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.factories.ApplicationEventFactory;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.pathtracing.LoggingDaPathTracer;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.system.threads.ThreadPoolsManager;
import com.evvirex.system.time.TimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaProcessor implements OnTimer {

    private static final Logger logger = DA.logger;

    private static final Logger eventsLogger = LoggerFactory.getLogger("DataAnalysisEvents");

    /**
     * Shared by every endpoint when the configuration has no dictionary keys, so those endpoints
     * don't each allocate a zero-key dictionary.
     */
    private static final EndpointDictionary emptyEndpointDictionary = new EndpointDictionary(0) {
        @Override
        public String toString() {
            return "EndpointDictionary{EMPTY}";
        }
    };

    /**
     * Calling get on a missing endpoint id stores and returns a new empty list, so callers never
     * see null. Empty lists stay until the full expiration scan removes them.
     */
    private final Map<Integer, List<StateMachine>> endpointsStateMachines = LazyMap.decorate(new HashMap<Integer, List<StateMachine>>(), new Factory() {
        @Override
        public Object create() {
            return new ArrayList<StateMachine>(3);
        }
    });

    /**
     * The factory reads cfg when an endpoint is first looked up, so a new dictionary follows the
     * configuration in force at that moment.
     */
    private final Map<Integer, EndpointDictionary> endpointDictionaries = LazyMap.decorate(new HashMap<Integer, EndpointDictionary>(), new Factory() {
        @Override
        public Object create() {
            final int keys = cfg.getEndpointDictionaryKeys().length;
            return keys > 0 ? new EndpointDictionary(keys) : emptyEndpointDictionary;
        }
    });

    private final String name;

    /**
     * Supplied by the caller and updated atomically. It goes up once per kept state machine and
     * down once per removed one, and it is compared against maxAllowedStateMachines.
     */
    private final AtomicInteger stateMachinesCounter;
    private final DAStats daStats;
    private final ApplicationEventFactory eventFactory;
    private final DaTupleGenerator tupleGenerator;
    private final DaEndpointAttributesGenerator epaGenerator;
    private final long stateMachineExpirationTestInterval;
    private final DaProcessorKpis kpis;
    private final ScheduledExecutorService executorService;
    /**
     * Used as an identity set of machines whose transition timers must be tested. Identity keys
     * keep two distinct machines apart even if they compare equal, and marking one machine twice
     * leaves a single entry.
     */
    private IdentityHashMap<StateMachine, StateMachine> timers = new IdentityHashMap<StateMachine, StateMachine>();
    // Not cleared at shutdown
    private int maxEncounteredStateMachinesPerEndpoint = 0;
    /**
     * High-water mark of one endpoint's list size, raised only after new machines are added.
     */
    private int maxAllowedStateMachines = Integer.MAX_VALUE;
    private long stateMachineOvertime;

    private DaConfiguration cfg;

    // Used only from the single processing thread.
    private ApplicationEvent epaEvent;
    /**
     * Timestamp of the first event in the current batch with a nonzero timestamp. Zero means none
     * has been seen yet.
     */
    private long epaTimestamp;

    public DaProcessor(
            final DaConfiguration initialConfiguration,
            final String name,
            final AtomicInteger stateMachinesCounter,
            final DAStats daStats,
            final ApplicationEventFactory eventFactory,
            final DaTupleGenerator tupleGenerator,
            final DaEndpointAttributesGenerator epaGenerator,
            final long stateMachineExpirationTestInterval,
            final DaProcessorKpis kpis,
            final int maxAllowedStateMachines,
            final long stateMachineOvertime) {

        cfg = initialConfiguration;
        this.name = name;
        this.stateMachinesCounter = stateMachinesCounter;
        this.daStats = daStats;
        this.eventFactory = eventFactory;
        this.tupleGenerator = tupleGenerator;
        this.epaGenerator = epaGenerator;
        this.stateMachineExpirationTestInterval = stateMachineExpirationTestInterval;
        this.kpis = kpis;

        this.maxAllowedStateMachines = maxAllowedStateMachines;
        this.stateMachineOvertime = stateMachineOvertime;

        // This must follow the field assignments, because scheduling reads
        // stateMachineExpirationTestInterval at once, and a zero delay would be rejected by
        // scheduleWithFixedDelay.
        executorService = (ScheduledExecutorService) ThreadPoolsManager.getInstance().register(this.getClass(), name, initializeScheduledExecutorService());
    }

    /**
     * Appends one fixed-width row to the report: name (19 columns), pending executor queue size
     * (11), endpoints with a list in the map (18) and the per-endpoint high-water mark (22).
     */
    public void appendStatistics(final StringBuilder report) {
        final int queueSize = ((ScheduledThreadPoolExecutor) executorService).getQueue().size();
        report.append(String.format("\n%-19s:%11d%18d%22d", name, queueSize, endpointsStateMachines.size(), maxEncounteredStateMachinesPerEndpoint));
    }

    /**
     * Already-submitted tasks still run. Under the executor's default policy the periodic timer
     * scans stop.
     */
    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * Queued on the single processing thread, so batches and configuration changes take effect in
     * submission order.
     */
    public void submitProcessEndpointEvents(final DaEndpoint endpoint, final DaRawEvents rawEvents) {
        executorService.submit(new Task(DA_AVERAGE_EVENT_PROCESSING_TIME) {
            @Override
            protected void actualProcessing() {
                processEndpointEvents(endpoint, rawEvents);
            }
        });
    }

    public void submitReconfigure(final DaConfiguration newCfg) {
        executorService.submit(new Task(DA_CONFIGURE_PROCESSING_TIME) {
            @Override
            protected void actualProcessing() {
                reconfigure(newCfg);
            }
        });
    }

    public void submitSetMaxAllowedStateMachines(final int newMaxAllowedStateMachines) {
        executorService.submit(new Task(DA_CONFIGURE_PROCESSING_TIME) {
            @Override
            protected void actualProcessing() {
                setMaxAllowedStateMachines(newMaxAllowedStateMachines);
            }
        });
    }

    public void submitStateMachineOvertime(final long stateMachineOvertime) {
        executorService.submit(new Task(DA_CONFIGURE_PROCESSING_TIME) {
            @Override
            protected void actualProcessing() {
                setStateMachineOvertime(stateMachineOvertime);
            }
        });
    }

    /**
     * Called through the OnTimer interface on the processing thread, so the plain identity map
     * needs no locking.
     */
    @Override
    public void markStateMachineForTimerInspection(StateMachine sm) {
        timers.put(sm, sm);
    }

    @Override
    public void unmarkStateMachineFromTimerInspection(StateMachine sm) {
        timers.remove(sm);
    }

    /**
     * One worker thread, so every submitted task and both periodic scans run strictly one at a
     * time. The thread factory numbers the threads it creates, for example "name #1".
     */
    private ScheduledExecutorService initializeScheduledExecutorService() {
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            private int index;

            @Override
            public Thread newThread(Runnable r) {
                final String threadName = String.format("%s #%d", name, ++index);
                logger.info("Creating processing thread {}", threadName);
                return new Thread(r, threadName);
            }
        });

        // The full expiration scan runs every stateMachineExpirationTestInterval ms after the
        // previous run ends, and does nothing while no endpoint has a list.
        scheduledExecutorService.scheduleWithFixedDelay(new TimerTask() {
            @Override
            protected boolean condition() {
                return !endpointsStateMachines.isEmpty();
            }

            @Override
            protected void timerTask() {
                removeExpiredStateMachinesTimerTask();
                // Replace the timers map with a fresh copy.
                timers = new IdentityHashMap<StateMachine, StateMachine>(timers);
            }
        }, 0, stateMachineExpirationTestInterval, TimeUnit.MILLISECONDS);
        // The transition-timer scan runs every timeIntervals.timerIntervalMs ms, which is 1000
        // with the static setting, and does nothing while no machine is marked.
        scheduledExecutorService.scheduleWithFixedDelay(new TimerTask() {
            @Override
            protected boolean condition() {
                return !timers.isEmpty();
            }

            @Override
            protected void timerTask() {
                processTransitionTimeoutsTimerTask();
            }
        }, 0, timeIntervals.timerIntervalMs, TimeUnit.MILLISECONDS);
        return scheduledExecutorService;
    }

    /**
     * Wraps a periodic job so it only runs when its condition holds. Failures are caught so a
     * thrown exception does not suppress later executions of the periodic task. Both scans report
     * their time under the same statistics type.
     */
    private abstract class TimerTask implements Runnable {

        @Override
        public void run() {
            if (condition()) {
                final long start = TimeManager.currentTimeMillis();
                try {
                    timerTask();
                } catch (Exception e) {
                    logger.error("timerTask failed at " + name, e);
                    daStats.reportValue(DA_TIMER_FAILURES, 1);
                }
                daStats.reportTime(DA_TIMER_STATE_MACHINE_TIMERS_TIME, start);
            }
        }

        protected abstract boolean condition();

        protected abstract void timerTask();
    }

    /**
     * Tests the timer of every marked state machine with one shared context. A machine that ends,
     * by match or by failure, is removed from timers and from its endpoint's list. The counter is
     * decremented only if it was really found in that list.
     */
    private void processTransitionTimeoutsTimerTask() {
        NDC.clear();
        logger.trace("Enter processTransitionTimeoutsTimerTask with {} endpoints", endpointsStateMachines.size());
        final DaContext ctx = new DaContext(createDaPathTracer(), this);

        // Iterate over a copy, as state machines may unmark themselves while their timers are tested.
        for (final StateMachine sm : new ArrayList<>(timers.values())) {
            final Integer endpointId = sm.getEndpointId();

            NDC.clear();
            // The logging context is stacked as endpoint name, then activity, and popped in
            // reverse for each machine.
            NDC.push(getEndpointsDebugName(endpointId));
            sm.getActivity().pushNDC();
            logger.trace("Testing timer on {}", sm);
            int logStart = ctx.tracer.getLogLength();
            if (stateMachineEndedOnTimer(ctx, sm)) {
                ctx.tracer.debug("Removing ", sm);
                timers.remove(sm);
                // The lazy map creates an empty list here if the endpoint entry was already
                // removed. remove then returns false, the counter is left alone, and the full scan
                // later drops that empty list.
                if (endpointsStateMachines.get(endpointId).remove(sm)) {
                    stateMachinesCounter.decrementAndGet();
                }
            }
            logger.trace("Scan SM timers {}{}", sm, ctx.tracer.getLogSubstring(logStart));
            sm.getActivity().popNDC();
            NDC.pop();
        }
        if (ctx.tracer.getLogLength() > 0)
            logger.debug("processTransitionTimeoutsTimerTask {}{}", name, ctx.tracer);
        else
            logger.trace("processTransitionTimeoutsTimerTask {}", name);
        logger.trace("Leave processTransitionTimeoutsTimerTask");
    }

    /**
     * Walks every endpoint list, removing expired machines and decrementing the counter for each.
     * Endpoints whose lists become empty are removed, including lists created empty by lazy
     * lookups.
     */
    private void removeExpiredStateMachinesTimerTask() {
        final DaPathTracer tracer = createDaPathTracer();
        logger.debug("Full state machine scan with {} known endpoints", endpointsStateMachines.size());
        tracer.debug("Full state machine scan");
        for (Iterator<Map.Entry<Integer, List<StateMachine>>> endpointIterator = endpointsStateMachines.entrySet().iterator(); endpointIterator.hasNext(); ) {
            final Map.Entry<Integer, List<StateMachine>> endpointStateMachinesEntry = endpointIterator.next();
            final Integer endpointId = endpointStateMachinesEntry.getKey();

            NDC.clear();
            NDC.push(getEndpointsDebugName(endpointId));

            final List<StateMachine> endpointStateMachines = endpointStateMachinesEntry.getValue();
            for (Iterator<StateMachine> smIterator = endpointStateMachines.iterator(); smIterator.hasNext(); ) {
                final StateMachine sm = smIterator.next();

                sm.getActivity().pushNDC();
                int logStart = tracer.getLogLength();
                if (sm.expired()) {
                    logger.trace("State machine expired on timer {}", sm);
                    tracer.debug("State machine expired on timer ", sm);
                    daStats.reportValue(TIMED_OUT_STATE_MACHINES, 1);
                    stateMachinesCounter.decrementAndGet();
                    smIterator.remove();
                    timers.remove(sm);
                }
                logger.trace("Full SM scan {}{}", sm, tracer.getLogSubstring(logStart));
                sm.getActivity().popNDC();
            }
            if (endpointStateMachines.isEmpty()) {
                endpointIterator.remove();
            }

            NDC.pop();
        }

        // A second pass drops expired machines still marked in timers that were not reached
        // through any endpoint list, so such entries don't stay in timers.
        for (final Iterator<Map.Entry<StateMachine, StateMachine>> iterator = timers.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<StateMachine, StateMachine> entry = iterator.next();
            final StateMachine sm = entry.getKey();

            if (sm.expired()) {
                iterator.remove();
                logger.warn("Removed expired state machine {} from timers", sm);
            }
        }

        if (tracer.getLogLength() > 0)
            logger.debug("removeExpiredStateMachinesTimerTask {}{}", name, tracer);
        else
            logger.trace("removeExpiredStateMachinesTimerTask {}", name);
    }

    /**
     * Returns true when the timer ends the machine. Match emits a timer tuple with no app key,
     * NoMatch counts a timed-out machine without a tuple, and any other result keeps the machine.
     */
    private boolean stateMachineEndedOnTimer(DaContext ctx, StateMachine sm) {
        ctx.tracer.debug(sm);
        switch (sm.timerExpires(ctx)) {
            case Match:
                tupleGenerator.generate(DaTupleGenerator.Reason.timer, ctx, null, sm);
                return true;

            case NoMatch:
                logger.trace("State machine expired on timer {}", sm);
                ctx.tracer.debug("State machine expired on timer ", sm);
                daStats.reportValue(TIMED_OUT_STATE_MACHINES, 1);
                return true;
        }
        return false;
    }

    // Runs on the processor's single executor thread.
    private void processEndpointEvents(final DaEndpoint endpoint, final DaRawEvents rawEvents) {
        final Integer endpointId = endpoint.getId();

        logger.trace("Processing event from endpoint {}: {}", endpoint, rawEvents);

        // Per-batch attribute state is reset, so attributes from a previous endpoint's batch can
        // never be reported for this one.
        epaEvent = null;
        epaTimestamp = 0;

        NDC.clear();
        NDC.push(getEndpointsDebugName(endpointId));

        eventsLogger.trace("Process events from EP#{}: {}", endpointId, rawEvents);
        List<ApplicationEvent> events;
        try {
            // A parse failure is counted and turned into an empty list. Event processing is then
            // skipped, but the attributes report below can still run when the batch carries an
            // external address.
            events = parseEvents(endpoint, rawEvents.getJsonEvents());
        } catch (Exception e) {
            daStats.reportValue(DA_PROCESS_EVENT_FAILURES, 1);
            logger.error("Cannot parse events from " + endpoint, e);
            events = new ArrayList<ApplicationEvent>();
        }

        if (!events.isEmpty()) {
            final long eventProcessingStart = TimeManager.currentTimeMillis();
            processEndpointEvents(endpoint, rawEvents, events);
            kpis.eventProcessing.record(TimeManager.currentTimeMillis() - eventProcessingStart);
        }

        // A report is made when the batch held an attributes event or a non-empty external
        // address. epaEvent may be null in the second case.
        if (epaEvent != null || StringUtils.isNotEmpty(rawEvents.getExternalAddress()))
            epaGenerator.report(createDaPathTracer(), cfg, epaTimestamp, endpointId, epaEvent, rawEvents.getExternalAddress());

        NDC.pop();
        epaEvent = null;
    }

    private List<ApplicationEvent> parseEvents(final DaEndpoint endpoint, final String jsonEvents) {
        final long jsonProcessingStart = TimeManager.currentTimeMillis();
        final List<ApplicationEvent> events = eventFactory.create(cfg, endpoint, jsonEvents);
        daStats.reportTime(DA_JSON_PARSING, jsonProcessingStart);
        kpis.eventJsonParsing.record(TimeManager.currentTimeMillis() - jsonProcessingStart);
        return events;
    }

    /**
     * Sums the net state machine change over all events. For example, events giving -1, +2 and 0
     * report 1 to NUM_OF_STATE_MACHINES, and a sum of zero reports nothing.
     */
    private void processEndpointEvents(final DaEndpoint endpoint, final DaRawEvents rawEvents, final List<ApplicationEvent> events) {
        daStats.reportValue(DA_RECEIVED_APPLICATION_EVENTS, events.size());
        final long beforeEventProcessing = TimeManager.currentTimeMillis();
        int count = 0;
        for (final ApplicationEvent event : events) {
            count += processEndpointEvent(endpoint, rawEvents, event);
        }
        if (count != 0)
            daStats.reportValue(NUM_OF_STATE_MACHINES, count);
        daStats.reportTime(DA_HANDLING_TIME, beforeEventProcessing);
    }

    /**
     * Processes a single event of an endpoint: merges endpoint attributes events, otherwise ends
     * matching state machines and starts new ones.
     *
     * @return the net change in the number of kept state machines
     */
    private int processEndpointEvent(final DaEndpoint endpoint, final DaRawEvents rawEvents, final ApplicationEvent event) {
        final DaContext ctx = new DaContext(createDaPathTracer(), this);
        int count = 0;

        ctx.tracer.debug(endpoint);
        ctx.tracer.debug(event);
        try {
            // The first event with a nonzero timestamp fixes the batch timestamp, whatever its
            // kind.
            if (epaTimestamp == 0)
                epaTimestamp = event.getTimestamp();

            // Attributes events never touch state machines. The first is kept, and later ones in
            // the same batch are merged into it with override.
            if (event.isEndpointAttributesEvent()) {
                if (epaEvent == null)
                    epaEvent = event;
                else
                    epaEvent.mergeOverride(event);
            } else {
                final long beforeStateMachines = TimeManager.currentTimeMillis();
                final List<StateMachine> endpointStateMachines = endpointsStateMachines.get(endpoint.getId());

                // Existing machines are tested before new ones are started, so a machine created
                // by this event is never matched against the same event. Example: two machines
                // ended and one started gives a return of 1 - 2 = -1.
                count -= removeEndedStateMachines(ctx, endpointStateMachines, rawEvents.getAppKey(), event, endpoint);

                daStats.reportTime(DA_STATE_MACHINES_HANDLING_TIME, beforeStateMachines);
                final long beforeActivities = TimeManager.currentTimeMillis();

                count += addNewStateMachines(ctx, endpointStateMachines, rawEvents.getAppKey(), event, endpoint);

                daStats.reportTime(DA_ACTIVITIES_HANDLING_TIME, beforeActivities);
            }
        } catch (Exception e) {
            daStats.reportValue(DA_PROCESS_EVENT_FAILURES, 1);
            logger.error("Cannot process event " + event, e);
        }
        logger.debug("{} process event{}", name, ctx.tracer);
        return count;
    }

    /**
     * Tests each kept machine of the endpoint against the event in list order, and removes those
     * that are done from the list, from timers and from the counter.
     */
    private int removeEndedStateMachines(final DaContext ctx, final List<StateMachine> endpointStateMachines, final String appKey, final ApplicationEvent event,
            final DaEndpoint endpoint) {

        int removed = 0;
        if (logger.isTraceEnabled())
            logger.trace("Endpoint " + endpoint + " has " + endpointStateMachines.size() + " state machines");

        ctx.tracer.debug(endpointStateMachines.size(), " existing state machines");
        for (final Iterator<StateMachine> iterator = endpointStateMachines.iterator(); iterator.hasNext(); ) {
            final StateMachine sm = iterator.next();
            sm.getActivity().pushNDC();
            int logStart = ctx.tracer.getLogLength();
            if (isStateMachineDone(ctx, appKey, event, sm)) {
                // The shared counter goes down for every kept state machine that is removed.
                stateMachinesCounter.decrementAndGet();
                removed++;
                iterator.remove();
                timers.remove(sm);
            }
            logger.trace("{}{}", event, ctx.tracer.getLogSubstring(logStart));
            sm.getActivity().popNDC();
        }
        return removed;
    }

    /**
     * Called with the app key. A package name mismatch leaves the state machine
     * in place. NoMatch removes it without a tuple, and only Match emits one.
     */
    private boolean isStateMachineDone(DaContext ctx, String appKey, ApplicationEvent event, StateMachine sm) {
        ctx.tracer.debug(sm);
        if (!sm.matchPackageName(ctx, event)) {
            return false;
        }
        switch (sm.match(ctx, event)) {
            case Match:
                tupleGenerator.generate(DaTupleGenerator.Reason.event, ctx, appKey, sm);
                return true;

            case NoMatch:
                logger.trace("Removing failed state machine {}", sm);
                ctx.tracer.debug("Removing failed state machine ", sm);
                return true;
        }
        return false;
    }

    // Process an incoming Event for given Endpoint and create new state machines as appropriate
    private int addNewStateMachines(final DaContext ctx, final List<StateMachine> endpointStateMachines, final String appKey, final ApplicationEvent event,
            final DaEndpoint endpoint) {

        ctx.tracer.debug(event.getRelevantActivities().size(), " relevant activities by package name");
        int added = 0;
        for (final Activity activity : event.getRelevantActivities()) {
            activity.pushNDC();
            final int logStart = ctx.tracer.getLogLength();
            added += addNewStateMachine(ctx, appKey, event, endpoint, endpointStateMachines, activity);
            logger.trace("{}{}", event, ctx.tracer.getLogSubstring(logStart));
            activity.popNDC();
        }
        if (maxEncounteredStateMachinesPerEndpoint < endpointStateMachines.size()) {
            maxEncounteredStateMachinesPerEndpoint = endpointStateMachines.size();
        }

        return added;
    }


    /**
     * Returns 1 only when the new machine is kept. An instantly matching machine emits an
     * immediate tuple and is not kept. A regular machine is dropped when the counter has reached
     * the limit, so with limit 100 and counter 100 it is discarded. Any other start state is
     * logged as an error.
     */
    private int addNewStateMachine(
            final DaContext ctx,
            final String appKey,
            final ApplicationEvent event,
            final DaEndpoint endpoint,
            final List<StateMachine> endpointStateMachines,
            final Activity activity) {

        ctx.tracer.debug(activity);
        // The endpoint's dictionary comes from the lazy map, so the first new machine for an
        // endpoint creates its dictionary.
        final StateMachine sm = activity.createStateMachine(ctx, event, endpointDictionaries.get(endpoint.getId()), stateMachineOvertime);
        if (sm == null)
            logger.trace("Event did not start a state machine on {}", activity.getActivityIdForLogging());
        else {
            logger.trace("Created state machine {}", sm);
            ctx.tracer.debug("New state machine ", sm);

            switch (sm.getCurrentStateType()) {
                case Match:
                    tupleGenerator.generate(DaTupleGenerator.Reason.immediate, ctx, appKey, sm);
                    break;

                case Regular:
                    // discard excess new SMs, not those that matched instantly
                    if (stateMachinesCounter.get() >= maxAllowedStateMachines) {
                        ctx.tracer.debug("Discarding excess new state machine ", sm);
                        // The discarded machine is also taken out of timers, so it is not tested
                        // later.
                        timers.remove(sm);
                        daStats.reportValue(DUMPED_STATE_MACHINES, 1);
                    } else {
                        stateMachinesCounter.incrementAndGet();
                        endpointStateMachines.add(sm);
                        return 1;
                    }
                    break;


                default:
                    logger.error("Unexpected state " + sm.getCurrentStateType() + " in endpoint " + endpoint + " state machine on " + activity.getActivityIdForLogging() +
                            " returned in start state " + sm);
                    ctx.tracer.debug("ERROR: Unexpected state ", sm.getCurrentStateType(), " in endpoint ", endpoint, " state machine on ", activity.getActivityIdForLogging(),
                            " returned in start state ", sm);
            }
        }
        return 0;
    }

    /**
     * Clears the dictionaries when the new configuration has no keys. Dictionaries are kept when
     * the key list is identical. Otherwise each existing dictionary is rebuilt with the old keys
     * aligned to the new key order. cfg is replaced even if this fails, and only after the
     * comparison, because sameKeys and getRetainedOldKeys read the old cfg.
     */
    private void reconfigure(final DaConfiguration newCfg) {
        try {
            final DictionaryKey[] newKeys = newCfg.getEndpointDictionaryKeys();
            if (newKeys.length == 0) {
                logger.info("New configuration has no dictionary keys - clearing endpoint dictionary map");
                endpointDictionaries.clear();
            } else if (sameKeys(newKeys))
                logger.info("New configuration has the same dictionary keys as before, not changing the endpoint dictionary map");
            else {
                logger.info("New configuration has no dictionary keys - clearing endpoint dictionary map");
                //Calculate the new dictionary mapping per each endpoint
                final DictionaryKey[] orderedOldByNew = getRetainedOldKeys(newKeys);
                for (final Map.Entry<Integer, EndpointDictionary> entry : endpointDictionaries.entrySet()) {
                    entry.setValue(new EndpointDictionary(orderedOldByNew, newKeys, entry.getValue()));
                }
            }
        } catch (Exception e) {
            logger.error("Configuration exception at " + name, e);
            daStats.reportValue(DA_CONFIGURE_FAILED, 1);
        }
        cfg = newCfg;
    }

    /**
     * The comparison is positional: the same keys in another order, or with another dictionary
     * index, count as different and trigger a rebuild.
     */
    private boolean sameKeys(final DictionaryKey[] newKeys) {
        final DictionaryKey[] oldKeys = cfg.getEndpointDictionaryKeys();
        if (oldKeys.length != newKeys.length)
            return false;

        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i].getDictionaryIndex() != newKeys[i].getDictionaryIndex() || !oldKeys[i].getKey().equals(newKeys[i].getKey()))
                return false;

        }
        return true;
    }

    /**
     * For each new key position, finds the old key with the same name. Example: old [a, b] and new
     * [b, c] give [old b, null], where null marks a new key with no old value.
     */
    private DictionaryKey[] getRetainedOldKeys(final DictionaryKey[] newKeys) {
        final DictionaryKey[] orderedOldByNew = new DictionaryKey[newKeys.length];
        for (DictionaryKey oldKey : cfg.getEndpointDictionaryKeys()) {
            for (int n = 0; n < newKeys.length; n++) {
                if (oldKey.getKey().equals(newKeys[n].getKey())) {
                    orderedOldByNew[n] = oldKey;
                    break;
                }
            }
        }
        return orderedOldByNew;
    }

    /**
     * When debug logging is off, the shared EMPTY tracer is used instead of allocating a logging
     * one for every event or scan.
     */
    private static DaPathTracer createDaPathTracer() {
        return logger.isDebugEnabled() ? new LoggingDaPathTracer() : DaPathTracer.EMPTY;
    }

    /**
     * Records how long the task waited in the queue since it was built, then how long it ran under
     * the given statistics type. The run time is not reported if actualProcessing throws.
     */
    private abstract class Task implements Runnable {

        private final long created = TimeManager.currentTimeMillis();
        private final DAStatsType timerReporter;

        protected Task(final DAStatsType timerReporter) {
            this.timerReporter = timerReporter;
        }

        @Override
        public final void run() {
            daStats.reportTime(ASYNC_DA_REQ_QUEUE, created);
            final long beforeRun = TimeManager.currentTimeMillis();
            actualProcessing();
            daStats.reportTime(timerReporter, beforeRun);
        }

        protected abstract void actualProcessing();
    }

    /**
     * When the counter exceeds the new limit, machines are dumped in map and list order until the
     * counter is back at the limit. Example: counter 105 and limit 100 dump 5. Lists emptied here
     * are left for the full scan to remove.
     */
    private void setMaxAllowedStateMachines(int newMaxAllowedStateMachines) {
        logger.info("Max state machines set to " + newMaxAllowedStateMachines);
        maxAllowedStateMachines = newMaxAllowedStateMachines;
        if (stateMachinesCounter.get() > maxAllowedStateMachines) {
            final StringBuilder log = new StringBuilder();
            logger.info("Too many state machines - dumping");
            int dumped = 0;
            for (final List<StateMachine> epStateMachines : endpointsStateMachines.values())
                for (final Iterator<StateMachine> smIterator = epStateMachines.iterator(); smIterator.hasNext() && stateMachinesCounter.get() > maxAllowedStateMachines; ) {
                    dumped++;
                    stateMachinesCounter.decrementAndGet();
                    final StateMachine sm = smIterator.next();
                    log.append("\n\tDumping ");
                    sm.appendOneLineDescription(log);
                    smIterator.remove();
                    timers.remove(sm);
                    daStats.reportValue(DUMPED_STATE_MACHINES, 1);
                }
            logger.info("Dumped " + dumped + " state machines:" + log);
        }
    }


    /**
     * Applies only to machines created afterwards, since the value is passed to
     * createStateMachine.
     */
    public void setStateMachineOvertime(long stateMachineOvertime) {
        this.stateMachineOvertime = stateMachineOvertime;
    }

    /**
     * Static and set at class initialisation, so every processor's timer scan uses a 1000 ms
     * delay.
     */
    private static TimeIntervals timeIntervals = new TimeIntervals(TimeUnit.SECONDS, 1);

    public static final class TimeIntervals {

        private final long timerIntervalMs;

        public TimeIntervals(TimeUnit unit, long timerInterval) {
            timerIntervalMs = unit.toMillis(timerInterval);
        }
    }

    /**
     * Builds the logging context label, for example 42 gives "EP#42".
     */
    private static String getEndpointsDebugName(final Integer endpointId) {
        return "EP#" + endpointId;
    }
}
