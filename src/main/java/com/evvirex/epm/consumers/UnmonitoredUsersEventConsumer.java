/*
 * Collects unmonitored-users messages from incoming events and sends them in batches on a timer.
 * handle unwraps each event and appends its payload to a list under the object's lock. A scheduler
 * task set up in the constructor swaps that list for a fresh one under the same lock and sends the
 * old one outside it. The swap keeps each hold of the lock short on both sides, so event handling
 * does not wait for a send to finish.
 */
package com.evvirex.epm.consumers;

import com.evvirex.common.messages.data.UnmonitoredUsersMessages;
import com.evvirex.epm.comm.messages.IncomingUnmonitoredUsersMessage;
import com.evvirex.epm.consumers.rawdata.UnmonitoredUsersPublisher;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnmonitoredUsersEventConsumer implements EventConsumer {

    private static Logger LOG = LoggerFactory.getLogger(UnmonitoredUsersEventConsumer.class);

    private final UnmonitoredUsersPublisher unmonitoredUsersPublisher;
    /**
     * The current batch is replaced by remove() rather than cleared, and it is read or written
     * only inside the synchronized add and remove.
     */
    private List<UnmonitoredUsersMessages> data =new ArrayList<>();

    public UnmonitoredUsersEventConsumer(UnmonitoredUsersPublisher unmonitoredUsersPublisher, Configuration configuration, Scheduler scheduler) {
        this.unmonitoredUsersPublisher = unmonitoredUsersPublisher;
        // Scheduling starts here, before init or start is called, and the first run comes 60
        // seconds later.
        createSenderTask(configuration, scheduler);
    }

    @Override
    public void init(EventManager eventManager) {

    }

    private void createSenderTask(Configuration configuration, Scheduler scheduler) {
        //we should run the reports creation and etc
        // in a task that if it stops or blocks somehow
        // will not affect the Events Queue and so on
        EvvirexTask task = new EvvirexTask(KpiModule.EPM, "Send AgentEventLog Reports")
        {

            @Override
            public void run_internal() {
                // Exceptions are logged and swallowed so they do not reach the scheduler; a batch
                // already swapped out is not sent again.
                try {
                    sendUnmonitoredUsersMessages();
                } catch (Exception e) {
                    LOG.error("failed to send Connectivity Reports", e);
                }
            }

            @Override
            protected long getTimeout(TimeUnit unit) {
                // 10 minutes in the requested unit, e.g. 600 for SECONDS.
                return unit.convert(10, TimeUnit.MINUTES);
            }
        };

        // The interval is in seconds and is read from Configuration once, at construction.
        scheduler.scheduleWithFixedDelay(task,
                60, configuration.getUnmonitoredUsersMsgReportingIntervalInSec(),
                TimeUnit.SECONDS);
    }

    @Override
    public Class[] getInterest() {
        return new Class[]{IncomingUnmonitoredUsersMessage.class};
    }

    private void sendUnmonitoredUsersMessages() {
        LOG.trace("Enter sendUnmonitoredUsersMessages()::");

        // After the swap this list is no longer reachable from the consumer, so it can be sent
        // without holding the lock.
        final List<UnmonitoredUsersMessages> toSend = remove();

        // An empty batch skips the send; remove never returns null, since data always holds a list
        // from its initializer or from the last swap.
        if (!toSend.isEmpty()) {
            unmonitoredUsersPublisher.send(toSend);
        }

        LOG.trace("Exit sendUnmonitoredUsersMessages()::");
    }

    /**
     * Atomic move the collected data to local member, create a new list
     * and return the collected data. This will allow other threads to drop data to different list
     * without waiting for the last one to be sent
     */
    private synchronized List<UnmonitoredUsersMessages> remove() {
        List<UnmonitoredUsersMessages> copy = data;
        data = new ArrayList<>();
        return copy;
    }

    @Override
    public void start() {

    }

    @Override
    public void handle(Event object) {
        // Relies on getInterest naming only IncomingUnmonitoredUsersMessage; an event of another
        // type would throw ClassCastException.
        IncomingUnmonitoredUsersMessage incomingReport = (IncomingUnmonitoredUsersMessage) object;
        LOG.debug("handling a message from Physical EPID {}", incomingReport.getFullEPID());
        add(incomingReport);
    }

    /**
     * Add the incoming report's messages to the collected data
     * It may look killing performance
     * but locks are really tiny
     */
    private synchronized void add(IncomingUnmonitoredUsersMessage incomingReport) {
        // Each incoming report's whole payload is added as a single element, so a batch built from
        // three reports holds three elements.
        data.add(incomingReport.getUnmonitoredUsersMessages());
    }

    @Override
    public void stop() {

    }

    @GRObjectMapped
    public static class Configuration implements UpdatableGRObject<Configuration> {
        /**
         * Interval in seconds, mapped from the field of the same name; update leaves it unchanged.
         */
        @GRField("unmonitoredUsersMsgReportingIntervalInSec")
        private int unmonitoredUsersMsgReportingIntervalInSec;

        public int getUnmonitoredUsersMsgReportingIntervalInSec() {
            return unmonitoredUsersMsgReportingIntervalInSec;
        }

        public void setUnmonitoredUsersMsgReportingIntervalInSec(int unmonitoredUsersMsgReportingIntervalInSec) {
            this.unmonitoredUsersMsgReportingIntervalInSec = unmonitoredUsersMsgReportingIntervalInSec;
        }

        @Override
        public void update(Configuration newGRObj) {

        }
    }
}
