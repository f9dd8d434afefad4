/*
 * Turns one activity model into a runtime Activity. It builds the dictionary keys, a graph of
 * named states with their actions and transitions, the monitored and contextual attributes, and
 * the attribute filters for each event. The constructor does all the work in a fixed order: it
 * registers transition-element projectors in a shared static map, sets the key maps, then runs the
 * inherited walk, which builds states before attributes. Transition literals become Matchable
 * trees by looking up a projector for each element's runtime class and recursing into its
 * children. Callers take the result with getActivity and can fold the collected filters into a
 * wider set with mergeFilters.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.builder.ModelContextualAttribute;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryCompareRule;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryKey;
import com.evvirex.mdg.jda.activities.builder.ModelEventTransition;
import com.evvirex.mdg.jda.activities.builder.ModelMonitoredAttribute;
import com.evvirex.mdg.jda.activities.builder.ModelSingleMobileLiteral;
import com.evvirex.mdg.jda.activities.builder.ModelState;
import com.evvirex.mdg.jda.activities.builder.ModelTimerTransition;
import com.evvirex.mdg.jda.activities.filters.AttributeValuesFilter;
import com.evvirex.mdg.jda.activities.filters.PackageAttributeFilters;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.activities.grouping.AllOf;
import com.evvirex.mdg.jda.activities.grouping.AnyOf;
import com.evvirex.mdg.jda.activities.grouping.Never;
import com.evvirex.mdg.jda.attributes.ActivityResponseMonitoredAttribute;
import com.evvirex.mdg.jda.attributes.AvailabilityMonitoredAttribute;
import com.evvirex.mdg.jda.attributes.ContextualAttribute;
import com.evvirex.mdg.jda.attributes.DoubleMonitoredAttribute;
import com.evvirex.mdg.jda.attributes.MonitoredAttribute;
import com.evvirex.mdg.jda.attributes.OidActivityResponseMonitoredAttribute;
import com.evvirex.mdg.jda.attributes.RegexConvertContextualAttribute;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.dictionaries.StateMachineDictionaryKey;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;
import com.evvirex.mdg.jda.statemachine.entities.MobileSdkCallEntity;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;
import com.evvirex.mdg.jda.statemachine.states.EndState;
import com.evvirex.mdg.jda.statemachine.states.RegularState;
import com.evvirex.mdg.jda.statemachine.states.SetAvailabilityAction;
import com.evvirex.mdg.jda.statemachine.states.SetTimerAction;
import com.evvirex.mdg.jda.statemachine.states.State;
import com.evvirex.mdg.jda.statemachine.transitions.AbstractDictionaryRelatedRule;
import com.evvirex.mdg.jda.statemachine.transitions.AllOfMatchables;
import com.evvirex.mdg.jda.statemachine.transitions.AnyOfMatchables;
import com.evvirex.mdg.jda.statemachine.transitions.DictionaryCompareRule;
import com.evvirex.mdg.jda.statemachine.transitions.EventTransition;
import com.evvirex.mdg.jda.statemachine.transitions.ExactValueRule;
import com.evvirex.mdg.jda.statemachine.transitions.Matchable;
import com.evvirex.mdg.jda.statemachine.transitions.NeverMatchable;
import com.evvirex.mdg.jda.statemachine.transitions.RegexValueRule;
import com.evvirex.mdg.jda.statemachine.transitions.SubstringValueRule;
import com.evvirex.mdg.jda.statemachine.transitions.TimerTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class ActivityFactory extends ActivityProjector {
    private static final Logger logger = DA.cfgLogger;

    /**
     * Shared by every factory and keyed by the exact runtime class of a model element. Each
     * construction registers new projectors that replace the previous entries, so lookups during a
     * walk reach projectors created by the factory being built, whose key() they call.
     */
    private static final Map<Class<?>, Projector<Matchable>> projectors = new HashMap<>();

    /**
     * Keyed by state name, so two model states with the same name collapse into the first State
     * created.
     */
    private final Map<String, State> states = new HashMap<>();
    private final Map<String, DictionaryKey> endpointKeys;
    private final MonitorType monitorType;
    private final int monitorId;
    private final int activityId;
    private final Map<String, DictionaryKey> activityKeys;
    /**
     * Same keys as activityKeys, in the HashMap's iteration order rather than model order.
     */
    private final DictionaryKey[] keys;
    private final PackageAttributeFilters filters;
    private final long timeout;

    /**
     * Stays null when the model has no start state.
     */
    private State startState;
    private ContextualAttribute[] contextuals;
    private MonitoredAttribute[] monitored;

    public ActivityFactory(Map<String, DictionaryKey> endpointKeys, MobileActivityBuilder.ActivityModel model) {
        super(model);

        // Must run before walkModel, because wiring transitions looks up projectors in the static
        // map.
        createProjectors();

        this.endpointKeys = endpointKeys;
        monitorType = model.type;
        monitorId = model.monitorId;
        activityId = model.activityId;
        // Both key maps must be set before walkModel, since projectors and stateActions resolve
        // names through key() during the walk.
        activityKeys = createActivityKeys();
        keys = activityKeys.values().toArray(new DictionaryKey[activityKeys.size()]);
        filters = new PackageAttributeFilters();
        // Seconds to milliseconds, e.g. 30 gives 30000.
        timeout = model.timeoutSeconds * 1000;

        walkModel();
    }

    /**
     * Gives each model key a slot index in model order, e.g. [a, b] gives a→0, b→1. A repeated
     * name keeps its last index and leaves a gap: [a, b, a] gives a→2, b→1, and slot 0 is unused.
     * Returns an unmodifiable map, which is empty when the model lists no keys.
     */
    private Map<String,DictionaryKey> createActivityKeys() {
        if (model.activityKeys.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, DictionaryKey> activityKeys = new HashMap<>();
        int stateMachineDictionaryIndex = 0;
        for (ModelDictionaryKey key : model.activityKeys) {
            activityKeys.put(key.getName(), new StateMachineDictionaryKey(key.getName(), stateMachineDictionaryIndex++));
        }
        return Collections.unmodifiableMap(activityKeys);
    }

    @Override
    protected void beforeWalk() {
        // pass
    }

    @Override
    protected void walkStates() {
        // With no start state nothing is built: startState stays null and no filters are
        // collected.
        if (model.startState != null) {
            // The first pass creates every reachable State, so the second pass can wire
            // transitions to their targets by name, including forward references and cycles.
            createStateTree(model.startState);
            startState = states.get(model.startState.name);
            addStateTransitions(new IdentityHashMap<ModelState, ModelState>(), model.startState);
            collectAttributeValuesFilters();
        }
    }

    /**
     * Flattens each state's transition filters into this activity's filter set. Every event name
     * gets each of its attribute filters; when the transition has none, the event name is
     * registered on its own.
     */
    private void collectAttributeValuesFilters() {
        final List<TransitionAttributeFilters> transitionFilters = new ArrayList<>();
        for (State state : states.values()) {
            transitionFilters.addAll(state.getFilters(model));
        }
        for (TransitionAttributeFilters transitionFilter : transitionFilters) {
            for (String eventName : transitionFilter.getEventNames()) {
                final Map<String, AttributeValuesFilter> attributeFilters = transitionFilter.getAttributeFilters();
                if (!attributeFilters.isEmpty()) {
                    for (Map.Entry<String, AttributeValuesFilter> filterEntry : attributeFilters.entrySet()) {
                        filters.add(eventName, filterEntry.getKey(), filterEntry.getValue());
                    }
                } else {
                    filters.addEventName(eventName);
                }
            }
        }
    }

    @Override
    protected void walkAttributes() {
        contextuals = createContextualAttributes();
        monitored = createMonitoredAttributes();
    }

    @Override
    protected void afterWalk() {
        // pass
    }

    /**
     * Accepts only the three device and user monitor types; any other type throws here, even
     * though the walk already ran in the constructor.
     */
    public Activity getActivity() throws DaConfigurationException {
        switch (model.type) {
            case MobileDeviceMetrics:
            case MacDeviceMetrics:
            case MobileUserActivity:
                return new Activity(model.name, monitorType, monitorId, activityId, timeout, model.packageNames,
                        model.versions, model.deviceType, contextuals, monitored, keys, startState);
            default:
                throw new DaConfigurationException("Unknown monitor type " + model.type);
        }
    }

    /**
     * Pushes this activity's collected filters into the caller's collection.
     */
    public void mergeFilters(final PackageAttributeFilters packageFilters) {
        packageFilters.merge(filters);
    }

    private MonitoredAttribute[] createMonitoredAttributes() {
        final List<MonitoredAttribute> monitored = new ArrayList<>();
        for (ModelMonitoredAttribute mon : model.monitored) {
            monitored.add(createMonitoredAttribute(mon));
        }
        return monitored.toArray(new MonitoredAttribute[monitored.size()]);
    }

    private MonitoredAttribute createMonitoredAttribute(final ModelMonitoredAttribute mon) {
        final int id = model.getMonitoredId(mon.type);
        switch (mon.type) {
            case ActivityResponse:
                // A null or empty oid selects the plain response attribute. Otherwise the oid is
                // also looked up as an activity key, which yields null when no key has that name.
                if (StringUtils.isEmpty(mon.oid)) {
                    return new ActivityResponseMonitoredAttribute(id);
                } else {
                    return new OidActivityResponseMonitoredAttribute(id, mon.oid, activityKeys.get(mon.oid));
                }
            case Availability:
                return new AvailabilityMonitoredAttribute(id);
            default:
                // Looks up the oid directly in activityKeys, so unlike key() there is no
                // _endpoint. routing and no error log.
                return new DoubleMonitoredAttribute(id, mon.type, mon.oid, activityKeys.get(mon.oid));
        }
    }

    private void createStateTree(final ModelState modelState) {
        // This name check stops the recursion on cycles and on states reached by more than one
        // path.
        if (states.containsKey(modelState.name)) {
            return;
        }
        final State state = createState(modelState);
        states.put(state.getName(), state);
        // Unlike addStateTransitions, this recursion follows transitions out of every state type,
        // so states reached only through an end state still get a State object.
        for (ModelEventTransition transition : modelState.getEventTransitions()) {
            createStateTree(transition.getToState());
        }
        for (ModelTimerTransition transition : modelState.getTimerTransitions()) {
            createStateTree(transition.getToState());
        }
    }

    private State createState(final ModelState modelState) {
        final State.Action[] actions = stateActions(modelState);
        switch (modelState.type) {
            case Regular:
                return new RegularState(modelState.name, State.Type.Regular, modelState.measureTimeToNextState, actions);
            case Match:
                return new EndState(modelState.name, State.Type.Match, actions);
            case NoMatch:
                return new EndState(modelState.name, State.Type.NoMatch, actions);
            default:
                throw new IllegalArgumentException("Unknown state type " + modelState.type);
        }
    }

    private static final State.Action[] NO_ACTIONS = new State.Action[0];

    private State.Action[] stateActions(final ModelState modelState) {
        // A state with no availability change and no timers gets the shared empty array.
        if (modelState.getDefinedTimers().isEmpty() && modelState.getRedefinedTimers().isEmpty() && modelState.isSetAvailable() == null) {
            return NO_ACTIONS;
        }
        final List<State.Action> actions = new ArrayList<>();
        if (modelState.isSetAvailable() != null) {
            // Availability comes first, then defined timers, then redefined ones; the boolean on
            // SetTimerAction tells the two timer kinds apart.
            actions.add(modelState.isSetAvailable() ? SetAvailabilityAction.SET_TRUE : SetAvailabilityAction.SET_FALSE);
        }
        for (Map.Entry<String, Integer> timer : modelState.getDefinedTimers().entrySet()) {
            final String name = timer.getKey();
            // Seconds to milliseconds, e.g. 5 gives 5000.
            final int duration = timer.getValue() * 1000;
            actions.add(new SetTimerAction(name, duration, key(name), true));
        }
        for (Map.Entry<String, Integer> timer : modelState.getRedefinedTimers().entrySet()) {
            final String name = timer.getKey();
            final int duration = timer.getValue() * 1000;
            actions.add(new SetTimerAction(name, duration, key(name), false));
        }
        return actions.toArray(new State.Action[actions.size()]);
    }

    private void addStateTransitions(final IdentityHashMap<ModelState, ModelState> visited, final ModelState modelState) {
        if (visited.containsKey(modelState)) {
            return;
        }
        visited.put(modelState, modelState);
        final State state = states.get(modelState.name);
        // Only regular states get transitions; the outgoing model transitions of end states are
        // neither added nor followed here.
        if (state instanceof RegularState) {
            final RegularState regularState = (RegularState) state;
            for (ModelEventTransition transition : modelState.getEventTransitions()) {
                // The literal's exact runtime class must have a registered projector; the
                // recursion from there builds the whole Matchable tree, starting at depth 0.
                Matchable matchable = projectors.get(transition.literal.getClass()).get(model, 0, transition.literal);
                // The target State was built in the first pass and is found by name.
                regularState.addTransition(new EventTransition(transition.name, states.get(transition.getToState().name), matchable));
                addStateTransitions(visited, transition.getToState());
            }
            for (ModelTimerTransition transition: modelState.getTimerTransitions()) {
                // The timer's dictionary key is resolved through key(), the same way as the keys
                // of timers set by state actions.
                regularState.addTransition(new TimerTransition(transition.name, states.get(transition.getToState().name), key(transition.timerName)));
                addStateTransitions(visited, transition.getToState());
            }
        }
    }

    private DictionaryKey key(final String name) {
        // Names with the _endpoint. prefix resolve against the endpoint keys passed to the
        // constructor; all other names resolve against this activity's keys.
        final Map<String, DictionaryKey> keys = name.startsWith("_endpoint.") ? endpointKeys : activityKeys;
        final DictionaryKey key = keys.get(name);
        // An unknown name is only logged; null is returned and passed into whatever object the
        // caller builds.
        if (key == null) {
            logger.error("Unknown key " + name + " in activity #" + activityId);
        }
        return key;
    }

    private static final ContextualAttribute[] NO_CONTEXTUAL_ATTRIBUTES = new ContextualAttribute[0];

    private ContextualAttribute[] createContextualAttributes() {
        if (model.contextuals.isEmpty()) {
            return NO_CONTEXTUAL_ATTRIBUTES;
        }

        final List<ContextualAttribute> contextuals = new ArrayList<>();
        for (ModelContextualAttribute ctx : model.contextuals) {
            final DictionaryKey key = key(ctx.captureName);
            // A non-null convertPattern selects the regex-converting variant, which also takes
            // convertTo.
            contextuals.add(ctx.convertPattern != null ?
                    new RegexConvertContextualAttribute(ctx.type, key, ctx.convertPattern, ctx.convertTo) :
                    new ContextualAttribute(ctx.type, key));
        }
        return contextuals.toArray(new ContextualAttribute[contextuals.size()]);
    }

    /**
     * An inner class, so its anonymous subclasses can call key() on this factory; it always hands
     * the shared static map to ClassProjector, which registers it there.
     */
    private abstract class FunctionalProjector<IN extends BaseTransitionElement> extends ClassProjector<IN,Matchable> {
        protected FunctionalProjector() {
            super(ActivityFactory.projectors);
        }
    }

    /**
     * None of these instances is kept in a variable. The FunctionalProjector ones register
     * themselves through the ClassProjector constructor, and the grouping ones are given the map
     * along with their class.
     */
    private void createProjectors() {

        new GroupingProjector<AllOf,Matchable>(AllOf.class, projectors) {
            @Override
            protected Matchable groupAll(AllOf grouping, List<Matchable> children, int depth) {
                return new AllOfMatchables(children.toArray(new Matchable[children.size()]));
            }
        };

        new GroupingProjector<AnyOf,Matchable>(AnyOf.class, projectors) {
            @Override
            protected Matchable groupAll(AnyOf grouping, List<Matchable> children, int depth) {
                return new AnyOfMatchables(children.toArray(new Matchable[children.size()]));
            }
        };

        new GroupingProjector<Never,Matchable>(Never.class, projectors) {
            @Override
            protected Matchable groupAll(Never grouping, List<Matchable> children, int depth) {
                // Wraps only the first child; any further children are dropped.
                return new NeverMatchable(children.get(0));
            }
        };

        new FunctionalProjector<ModelSingleMobileLiteral>() {
            @Override
            protected Matchable safeGet(MobileActivityBuilder.ActivityModel model, int depth, ModelSingleMobileLiteral literal) {
                // Resolution goes literal to entity to rule: each level hands its child to the
                // projector for the child's runtime class, restarting at depth 0.
                return projectors.get(literal.entity.getClass()).get(model, 0, literal.entity);
            }
        };

        new FunctionalProjector<MobileSdkCallEntity>() {
            @Override
            protected Matchable safeGet(MobileActivityBuilder.ActivityModel model, int depth, MobileSdkCallEntity mobile) {
                return projectors.get(mobile.rule.getClass()).get(model, 0, mobile.rule);
            }
        };

        new FunctionalProjector<MobileActivityBuilder.ModelMatchRule>() {
            @Override
            protected Matchable safeGet(MobileActivityBuilder.ActivityModel model, int depth, MobileActivityBuilder.ModelMatchRule modelRule) {
                final AbstractDictionaryRelatedRule rule;
                // The first switch picks how the value is compared; the second picks how a match
                // relates to a dictionary key.
                switch (modelRule.matchType) {
                    case exact:
                        rule = new ExactValueRule(modelRule.key, modelRule.caseSensitive, modelRule.value);
                        break;
                    case substring:
                        rule = new SubstringValueRule(modelRule.key, modelRule.caseSensitive, modelRule.value);
                        break;
                    case regex:
                        rule = new RegexValueRule(modelRule.key, modelRule.caseSensitive, modelRule.value);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown rule match type " + modelRule.matchType);
                }
                switch (modelRule.getDictionaryRelationType()) {
                    case define:
                        // Only define passes the id format. A relation type not listed here
                        // returns the bare rule with no dictionary link.
                        return rule.define(key(modelRule.getDictionaryKeyName()), modelRule.getIdFormat());
                    case redefine:
                        return rule.redefine(key(modelRule.getDictionaryKeyName()));
                    case reference:
                        return rule.reference(key(modelRule.getDictionaryKeyName()));
                    case referenceOrDefine:
                        return rule.referenceOrDefine(key(modelRule.getDictionaryKeyName()));
                    default:
                        return rule;
                }
            }
        };

        new FunctionalProjector<ModelDictionaryCompareRule>() {
            @Override
            protected Matchable safeGet(MobileActivityBuilder.ActivityModel model, int depth, ModelDictionaryCompareRule modelRule) {
                // Pairs the event key with the dictionary key resolved through key(), which is
                // null for an unknown name.
                return new DictionaryCompareRule(modelRule.eventKey, key(modelRule.getDictionaryKeyName()));
            }
        };

    }

}
