/*
 * Tracks one data collector's session: its key, current state object, optional device context,
 * configuration mode and hash, handshake data, reported package version and request statistics.
 * Incoming requests and internal events both go to the current State, which returns the next
 * state. setState swaps that state in only when its type changes, running the hooks of both
 * states. One reentrant lock serialises request handling, event handling and configuration
 * updates, and updateConfiguration depends on the reentrancy because it calls handleEvent while
 * already holding the lock.
 */
package com.evvirex.mdg.dc;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.mdg.DeviceContext;
import com.evvirex.mdg.configuration.DataCollectorConfiguration;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.fsm.events.DeviceContextRegistrationCompleted;
import com.evvirex.mdg.dc.fsm.events.Event;
import com.evvirex.mdg.dc.fsm.events.SetDataCollectorConfiguration;
import com.evvirex.mdg.dc.messages.ApplicationEventsMessage;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;
import com.evvirex.mdg.dc.messages.DataCollectorResponseBuilder;
import com.evvirex.mdg.dc.messages.HandshakeAttributesMessage;
import com.evvirex.mdg.jda.ReportingEndpointContext;
import com.evvirex.system.common.utils.ConcurrentArrayStack;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCollectorContext implements ReportingEndpointContext {
    private static Logger LOG = LoggerFactory.getLogger(DataCollectorContext.class);
    private DataCollectorKey dataCollectorKey;
    private State contextState;
    private DeviceContext mobileDeviceContext;
    /**
     * Reentrant, so updateConfiguration can call handleEvent, which takes the lock again, on the
     * same thread without deadlocking.
     */
    private Lock lock = new ReentrantLock();
    private ConcurrentArrayStack<ApplicationEventsMessage> applicationEventsMessages = new ConcurrentArrayStack<ApplicationEventsMessage>(10);
    private DataCollectorResponseBuilder responseBuilder;
    /**
     * Both timestamps start at construction time, so a context that has handled no request reports
     * its creation time as its last request time.
     */
    private long lastRequestTimestamp = System.currentTimeMillis();
    private AgentConfigurationMode dataCollectorMode;
    /**
     * Null until the first configuration is applied; updateConfiguration compares against it to
     * skip configurations that have not changed.
     */
    private Integer configurationHashCode;
    private long creationTimestamp = System.currentTimeMillis();
    private long handledRequestsCounter = 0L;
    private Map <String, Object> attributes = new HashMap<String, Object>(2);
    private HandshakeAttributesMessage handshakeAttributesData;
    private String packageVersion;

    public DataCollectorContext(DataCollectorKey dataCollectorKey, DeviceContext deviceContext, State contextState,
                                DataCollectorResponseBuilder responseBuilder) {
        this.dataCollectorKey = dataCollectorKey;
        this.contextState = contextState;
        this.responseBuilder = responseBuilder;
        this.mobileDeviceContext = deviceContext;
    }

    /**
     * Sets the mode after delegating, so only this constructor fills dataCollectorMode before any
     * configuration arrives.
     */
    public DataCollectorContext(DataCollectorKey dataCollectorKey, DeviceContext deviceContext, AgentConfigurationMode dataCollectorMode, State contextState,
                                DataCollectorResponseBuilder responseBuilder) {
        this(dataCollectorKey, deviceContext, contextState, responseBuilder);
        this.dataCollectorMode = dataCollectorMode;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getHandledRequestsCounter() {
        return handledRequestsCounter;
    }

    public long getLastRequestTimestamp() {
        return lastRequestTimestamp;
    }

    public State getContextState() {
        return contextState;
    }

    public DataCollectorKey getKey() {
        return dataCollectorKey;
    }

    public AgentConfigurationMode getDataCollectorMode() {
        return dataCollectorMode;
    }

    private void setDataCollectorMode(AgentConfigurationMode dataCollectorMode) {
        this.dataCollectorMode = dataCollectorMode;
    }

    public void setAttribute (String attributeId, Object val) {
        attributes.put(attributeId, val);
    }

    public void removeAttribute(String attributeId) {
        attributes.remove(attributeId);
    }

    public Object getAttribute (String attributeId) {
        return attributes.get(attributeId);
    }

    @Override
    public String toString() {
        return "DataCollectorContext{" +
                "dataCollectorKey=" + dataCollectorKey +
                ", contextState=" + contextState +
                ", dataCollectorMode=" + dataCollectorMode +
                ", configurationHashCode=" + configurationHashCode +
                ", lastRequestTimestamp=" + lastRequestTimestamp + "[" + new Date(lastRequestTimestamp) + "]" +
                ", creationTimestamp=" + creationTimestamp + "[" + new Date(creationTimestamp) + "]" +
                ", mobileDeviceContext=" +  mobileDeviceContext +
                '}';
    }

    /**
     * A transition happens only when the new state's type differs from the current one; a returned
     * state of the same type is dropped and runs no hooks. The old state's onExit runs before the
     * new state's onEnter, which receives the old state; contextState still points to the old
     * state during both calls. If contextState is null, nothing is replaced.
     */
    private void setState(State newState) {
        LOG.trace("Enter setState():: {} {}", dataCollectorKey, newState);
        if ((contextState != null) && (!contextState.getType().equals(newState.getType()))) {
            LOG.info("modifying dataCollectorContext [{}] state to [{}]", this, newState);
            contextState.onExit(this);
            newState.onEnter(this, contextState);
            contextState = newState;
        }
        LOG.trace("Exit setState()::");
    }

    public DataCollectorResponse handle(DataCollectorRequest message) {
        LOG.trace("Enter handle():: {} {}", dataCollectorKey, message);
        // The lock is taken before the counter and timestamp change, so concurrent requests for
        // this collector are counted one at a time.
        lock.lock();
        ++handledRequestsCounter;
        lastRequestTimestamp = System.currentTimeMillis();
        try {
            if (mobileDeviceContext != null) {
                // Skipped when no device context is attached.
                mobileDeviceContext.setLastRequestTimestamp(System.currentTimeMillis());
            }
            // A request without a version keeps the last version reported.
            if (message.getPackageVersion() != null) {
                packageVersion = message.getPackageVersion();
            }

            // The state transition is applied before the response builder runs, so the builder
            // receives the context in its new state.
            State nextState = contextState.handleRequest(this, message);
            setState(nextState);
            DataCollectorResponse dataCollectorResponse = responseBuilder.build(this, message);
            LOG.trace("Exit handle()::");
            return dataCollectorResponse;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Same state-driven transition as handle, but for internal events; it does not change the
     * request counter or the timestamps.
     */
    private void handleEvent(Event event) {
        LOG.trace("Enter handleEvent():: {}", event);
        lock.lock();
        try {
            State nextState =  contextState.handleEvent(this, event);
            setState(nextState);
        } finally {
            lock.unlock();
        }
        LOG.trace("Exit handleEvent()::");
    }

    public Integer getConfigurationHashCode() {
        return configurationHashCode;
    }
            
    public DeviceContext getMobileDeviceContext() {
        return mobileDeviceContext;
    }

    public void queueApplicationEventMessage(ApplicationEventsMessage applicationEventsMessage) {
        applicationEventsMessages.offer(applicationEventsMessage);
    }

    public List<ApplicationEventsMessage> drainApplicationEventMessageQueue() {
        return applicationEventsMessages.getArrayObjects();
    }

    public void updateConfiguration(DataCollectorConfiguration newConfiguration) {
        LOG.trace("Enter updateConfiguration():: {}", newConfiguration);
        lock.lock();
        try {
            // The first configuration is always applied because the stored hash is null; after
            // that, only a different hash is applied. Example: with 42 stored, a new hash of 42 is
            // skipped, while 43 updates the mode and hash and fires SetDataCollectorConfiguration.
            boolean shouldUpdateConfiguration = configurationHashCode == null || newConfiguration.configurationHash() != configurationHashCode;
            if (shouldUpdateConfiguration) {
                LOG.info("updating configuration for DCKey [{}],configuration hash [{}}", dataCollectorKey, newConfiguration.configurationHash());
                setDataCollectorMode(newConfiguration.getDataCollectorMode());
                configurationHashCode =  newConfiguration.configurationHash();
                // The hash and mode are stored before the event, so the state handling it sees the
                // new values; handleEvent takes the already-held lock again.
                handleEvent(new SetDataCollectorConfiguration());
            }
        } finally {
            lock.unlock();
        }
        LOG.trace("Exit updateConfiguration()::");
    }

    /**
     * Forwards the registration result to the current state as an event; locking is done inside
     * handleEvent.
     */
    public void handleDeviceContextEndpointCreation(boolean successful) {
        LOG.trace("handleDeviceContextEndpointCreation()::successful [{}], [{}] ",  successful, dataCollectorKey);
        handleEvent(new DeviceContextRegistrationCompleted(successful));
        LOG.trace("Exit handleDeviceContextEndpointCreation()::");
    }

    public void setHandshakeAttributesData(HandshakeAttributesMessage handshakeAttributesData) {
        this.handshakeAttributesData = handshakeAttributesData;
    }

    public HandshakeAttributesMessage getHandshakeAttributesData() {
        return handshakeAttributesData;
    }

    /**
     * Delegates to the device context, so one must be attached; without one this throws
     * NullPointerException.
     */
    @Override
    public int getEpID() {
        return mobileDeviceContext.getEpID();
    }

    @Override
    public int getAccountId() {
        return mobileDeviceContext.getAccountId();
    }

    /**
     * Returns null until handshake attributes have been set.
     */
    @Override
    public DeviceType getDeviceType() {
        if (handshakeAttributesData != null) {
            return handshakeAttributesData.getDeviceType();
        }
        return null;
    }

    public String getPackageVersion() {
        return packageVersion;
    }
}
