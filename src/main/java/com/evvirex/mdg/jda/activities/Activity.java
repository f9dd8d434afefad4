/*
 * Holds one loaded activity definition (monitor, ids, package names, versions, device type,
 * attributes and start state) and starts a state machine for an incoming event when that event
 * moves the start state. The constructor derives the sorted logging values, a seconds limit and
 * the non-endpoint contextual keys once. After that, only the state-machine timeout can change,
 * through setAbsoluteStateMachineTimeout, and getTimeout reports it. pushNDC and popNDC must be
 * called in pairs around work for this activity so the log context stack stays balanced.
 * Activities sort by monitor type, package names, name and id.
 */
package com.evvirex.mdg.jda.activities;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.attributes.ContextualAttribute;
import com.evvirex.mdg.jda.attributes.MonitoredAttribute;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.dictionaries.EndpointDictionary;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.mdg.jda.statemachine.states.State;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.NDC;

public class Activity implements Comparable<Activity> {
    private final String name;
    private final MonitorType monitorType;
    private final int monitorId;
    private final Integer activityId;
    private final long activityTimeout;
    private final String activityIdForLogging;
    private final Set<String> packageNames;
    private final Set<String> versions;
    private final DeviceType deviceType;
    private final String[] packageNameForLogging;
    private final ContextualAttribute[] contextualAttributes;
    /**
     * Keys of the contextual attributes whose key is not an endpoint key, in the attributes'
     * sorted order.
     */
    private final DictionaryKey[] contextualAttributesWithSmDictionaryKeys;
    private final MonitoredAttribute[] monitoredAttributes;
    private final DictionaryKey[] dictionaryKeys;
    private final State startState;

    /** Load-time max time measurement. */
    private final double maxMeasurementSeconds;

    /** The timeout can be dynamically changed after loading. */
    private long stateMachineTimeout;

    public Activity(String name, MonitorType monitorType, int monitorId, int activityId, long timeout,
                    Set<String> packageNames, Set<String> versions, DeviceType deviceType,
                    ContextualAttribute[] contextualAttributes, MonitoredAttribute[] monitoredAttributes,
                    DictionaryKey[] dictionaryKeys, State startState) {
        // Sorts the caller's array in place and then stores it uncopied, so the caller sees the
        // new order; the elements must be mutually comparable or Arrays.sort throws
        // ClassCastException. It must run before the filtering below so the filtered keys follow
        // the sorted order.
        Arrays.sort(contextualAttributes);

        this.name = name;
        this.monitorType = monitorType;
        this.monitorId = monitorId;
        this.activityId = activityId;
        this.activityTimeout = timeout;
        this.stateMachineTimeout = timeout;
        // Copied into new sets, so later changes to the caller's sets do not reach this activity,
        // and wrapped read-only for getters.
        this.packageNames = Collections.unmodifiableSet(new HashSet<>(packageNames));
        this.versions = Collections.unmodifiableSet(new HashSet<>(versions));
        this.deviceType = deviceType;
        this.contextualAttributes = contextualAttributes;
        this.contextualAttributesWithSmDictionaryKeys = filterContextualAttributesWithSmDictionaryKeys(contextualAttributes);
        this.monitoredAttributes = monitoredAttributes;
        this.dictionaryKeys = dictionaryKeys;
        this.startState = startState;
        // A timeout of 30000 gives 30.0; it is fixed here, so later setAbsoluteStateMachineTimeout
        // calls leave it unchanged.
        this.maxMeasurementSeconds = timeout / 1000.0D;
        // Activity id 7 named login gives Activity#7(login); getSimpleName reports a subclass's
        // own name when this class is extended.
        this.activityIdForLogging = getClass().getSimpleName() + "#" + activityId + "(" + name + ")";

        this.packageNameForLogging = packageNames.toArray(new String[packageNames.size()]);
        // Sorting fixes the order that pushNDC pushes and that toString and appendTo print,
        // whatever the set's iteration order.
        Arrays.sort(packageNameForLogging);
    }

    /**
     * One shared empty array, returned whenever an activity has no non-endpoint contextual keys.
     */
    private static final DictionaryKey[] NO_DICTIONARY_KEYS = new DictionaryKey[0];

    private DictionaryKey[] filterContextualAttributesWithSmDictionaryKeys(ContextualAttribute[] contextualAttributes) {
        List<DictionaryKey> dictionaryKeys = new ArrayList<>();
        for (ContextualAttribute ctx : contextualAttributes) {
            if (!ctx.getKey().isEndpointKey()) {
                dictionaryKeys.add(ctx.getKey());
            }
        }
        if (dictionaryKeys.isEmpty()) {
            return NO_DICTIONARY_KEYS;
        } else {
            return dictionaryKeys.toArray(new DictionaryKey[dictionaryKeys.size()]);
        }
    }

    public MonitorType getMonitorType() {
        return monitorType;
    }

    public int getMonitorId() {
        return monitorId;
    }

    public Integer getActivityId() {
        return activityId;
    }

    public String getActivityIdForLogging() {
        return activityIdForLogging;
    }

    /**
     * Pushes 1 + n entries onto the calling thread's log context: the id text first, then each
     * package name in sorted order.
     */
    public void pushNDC() {
        NDC.push(activityIdForLogging);
        for (String packageName : packageNameForLogging) {
            NDC.push(packageName);
        }
    }

    /**
     * Pops exactly the 1 + n entries pushed by pushNDC, so it must follow a pushNDC on the same
     * thread.
     */
    public void popNDC() {
        NDC.pop();
        for (String ignored : packageNameForLogging) {
            NDC.pop();
        }
    }

    /**
     * Counts the dictionary keys passed at construction, not the contextual ones.
     */
    public int getDictionarySize() {
        return dictionaryKeys.length;
    }

    /**
     * Returns the internal array itself, so a caller's changes alter this activity.
     */
    public ContextualAttribute[] getContextualAttributes() {
        return contextualAttributes;
    }

    public DictionaryKey[] getContextualAttributesWithSmDictionaryKeys() {
        return contextualAttributesWithSmDictionaryKeys;
    }

    public MonitoredAttribute[] getMonitoredAttributes() {
        return monitoredAttributes;
    }

    public Set<String> getPackageNames() {
        return packageNames;
    }

    public Set<String> getVersions() {
        return versions;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * saves the smallest of the state-machine timeout and the "activity" timeouts.
     * @param absoluteStateMachineTimeout absolute time timeout of the state machine.
     */
    public void setAbsoluteStateMachineTimeout(long absoluteStateMachineTimeout) {
        // Compares against the load-time timeout, not the current value. With activityTimeout
        // 30000, passing 45000 stores 30000 and passing 10000 stores 10000, so a later larger
        // argument raises it back toward 30000.
        this.stateMachineTimeout = Math.min(activityTimeout, absoluteStateMachineTimeout);
    }

    public double getMaxMeasurementSeconds() {
        return maxMeasurementSeconds;
    }

    public long getTimeout() {
        return stateMachineTimeout;
    }

    public StateMachine createStateMachine(DaContext ctx, ApplicationEvent event, EndpointDictionary endpointDictionary, long stateMachineOvertime) {
        // The machine starts at startState and is fed the triggering event at once.
        StateMachine sm = new StateMachine(ctx, endpointDictionary, this, event, startState, stateMachineOvertime);
        sm.match(ctx, event);
        // Only an event that moves the start state yields a machine; otherwise null is returned,
        // and callers must handle it.
        if (sm.isTransitioned()) {
            ctx.tracer.debug("Match - creating state machine for ", activityIdForLogging);
            return sm;
        } else {
            ctx.tracer.debug(activityIdForLogging, " no match");
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "name=" + name +
                ", monitor=" + monitorType.name() +
                ", monitorId=" + monitorId +
                ", activityId=" + activityId +
                ", packageNames=" + Arrays.toString(packageNameForLogging) +
                ", deviceType=" + deviceType +
                ", versions=" + versions +
                '}';
    }

    public void appendTo(StringBuilder s) {
        s.append(getClass().getSimpleName()).append(" ")
                .append("name=").append(name)
                .append(", monitor=").append(monitorType.name())
                .append(", monitorId=").append(monitorId)
                .append(", activityId=").append(activityId)
                .append(", packageNames=").append(Arrays.toString(packageNameForLogging))
                .append(", deviceType=").append(deviceType)
                .append(", versions=").append(versions);
        // Each attribute goes on its own line, indented by a newline and three tabs.
        final String indent = "\n\t\t\t";
        for (ContextualAttribute attribute : getContextualAttributes()) {
            s.append(indent).append(attribute);
        }
        for (MonitoredAttribute attribute : monitoredAttributes) {
            s.append(indent).append(attribute);
        }
    }

    @Override
    public int compareTo(Activity other) {
        // Orders by monitor type first, then by package names, name and activity id as
        // tie-breakers.
        int diff = getMonitorType().compareTo(other.getMonitorType());
        if (diff == 0) {
            // TreeSet text is the sorted names, such as "[a, b]", and is compared as a string.
            // "[a, b]" sorts before "[a]" because ',' (44) is below ']' (93).
            diff = new TreeSet<>(packageNames).toString().compareTo(new TreeSet<>(other.packageNames).toString());
        }
        if (diff == 0) {
            diff = name.compareTo(other.name);
        }
        if (diff == 0) {
            // Last tie-breaker is the difference of the activity ids.
            diff = activityId - other.activityId;
        }
        return diff;
    }
}
