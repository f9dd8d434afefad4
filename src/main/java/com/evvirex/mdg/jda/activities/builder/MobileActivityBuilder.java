/*
 * Declarative builder for one mobile activity's state machine, fed by fluent Java calls or by a
 * Groovy script that applyGroovy runs against this builder. Calls record states, event and timer
 * transitions, regex transition templates, contextual and monitored attributes, and dictionary
 * keys in the builder's maps. Calls that act on a state, such as setAvailable and the timer
 * definitions, apply to the state declared just before them, so call order matters. getModel
 * expands the templates, attaches transitions to their source states, runs the checks for the
 * monitor type, locks every state and caches an ActivityModel snapshot. Match-rule and grouping
 * factories make the rule objects that transitions use, and they mark dictionary keys as defined
 * or referenced for later checks.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.activities.grouping.AllOf;
import com.evvirex.mdg.jda.activities.grouping.AnyOf;
import com.evvirex.mdg.jda.activities.grouping.Grouping;
import com.evvirex.mdg.jda.activities.grouping.Never;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.entities.MobileSdkCallEntity;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;
import com.evvirex.mdg.jda.statemachine.model.DictionaryRelatedRule;
import com.evvirex.mdg.jda.statemachine.model.Entity;
import com.evvirex.mdg.jda.statemachine.model.Literal;
import com.evvirex.mdg.jda.statemachine.model.Rule;
import com.evvirex.wellknownplaces.DeviceType;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

//declarative build of activity
public class MobileActivityBuilder implements Cartridges, MobileSdk {

	/**
	 * Capture or dictionary names with this prefix resolve to the caller-supplied endpoint key map
	 * instead of this activity's own keys, and they are not dropped by
	 * validateRegularStateMachine.
	 */
	public static final String ENDPOINT_DICTIONARY_PREFIX = "_endpoint.";
	private static final Logger logger = DA.cfgLogger;

	/**
	 * Identifiers copied into the ActivityModel; activityId is also passed to the validator's
	 * monitored-attribute checks.
	 */
	private final int monitorId;
	private final int activityId;
	/**
	 * Chooses which checks getModel runs: device-metric types get validateDeviceMetric,
	 * MobileUserActivity gets validateRegularStateMachine, and any other type makes getModel
	 * throw.
	 */
	private final MonitorType type;
	/**
	 * Supplied by the caller and used by createKey for names that start with the endpoint prefix.
	 */
	private final Map<String, ModelDictionaryKey> endpointKeyFactory;

	/**
	 * States keyed by name; TreeMap order means states are visited alphabetically, not in the
	 * order they were declared.
	 */
	private final Map<String, ModelState> states = new TreeMap<String, ModelState>();
	/**
	 * Explicit transitions plus, once getModel runs, the ones generated from regexTransitions;
	 * event and timer transitions share one namespace, checked in event() and timer().
	 */
	private final Map<String, ModelEventTransition> eventTransitions = new TreeMap<String, ModelEventTransition>();
	private final Map<String, ModelTimerTransition> timerTransitions = new TreeMap<String, ModelTimerTransition>();
	/**
	 * Templates stay unexpanded until getModel, so they only match states that exist by then.
	 */
	private final List<RegexTransitionsTemplate> regexTransitions = new ArrayList<RegexTransitionsTemplate>();
	private final Map<AttributeTypes.Contextual, ModelContextualAttribute> contextuals = new TreeMap<AttributeTypes.Contextual, ModelContextualAttribute>();
	private final Map<AttributeTypes.Monitored, ModelMonitoredAttribute> monitored = new TreeMap<AttributeTypes.Monitored, ModelMonitoredAttribute>();
	/**
	 * Names passed to defineTimer; each timer transition must name one of them, or
	 * addTransitionsToStates throws.
	 */
	private final Set<String> definedTimers = new TreeSet<String>();
	/**
	 * Every name passed to a state method, in call order, unlike the sorted keys of states.
	 */
	private final List<String> statesNames = new ArrayList<String>();
	private final Set<String> packageNames = new HashSet<String>();
	private final Set<String> versions = new HashSet<String>();
	/**
	 * LazyMap makes get() create and store a new key for an unknown name, so lookups here never
	 * return null; each key records whether it was defined and referenced, and
	 * validateRegularStateMachine checks those marks.
	 */
	private final Map<String, ModelDictionaryKey> activityKeyFactory = LazyMap.decorate(new HashMap<String, ModelDictionaryKey>(), new Transformer() {
		@Override
		public Object transform(Object name) {
			return new ModelDictionaryKey((String) name);
		}
	});

	private String name;
	private String startStateName;
	/**
	 * Activity timeout in seconds, 120 unless timeout() is called.
	 */
	private int seconds = 120;
	private DeviceType deviceType;
	/**
	 * The state most recently declared; setAvailable, defineTimer and redefineTimer act on it.
	 * Each non-state builder call sets it back to null, so those calls must directly follow a
	 * state declaration.
	 */
	private String lastStateName;
	/**
	 * Cached result of getModel; once set, later getModel calls return it without checking again.
	 */
	private ActivityModel model;

	public MobileActivityBuilder(String name, int monitorId, int activityId, MonitorType type, Map<String, ModelDictionaryKey> endpointKeyFactory) {
		this.name = name;
		this.monitorId = monitorId;
		this.activityId = activityId;
		this.type = type;
		this.endpointKeyFactory = endpointKeyFactory;
	}

	/**
	 * Returns this builder, which acts as both the Cartridges and the MobileSdk view.
	 */
	public Cartridges getCartridges() {
		return this;
	}

	/**
	 * Ends any state context. Zero or a negative value is rejected with an exception.
	 */
	public MobileActivityBuilder timeout(int seconds) throws ActivityBuilderException {
		lastStateName = null;
		this.seconds = seconds;
		if (seconds <= 0) {
			throw new ActivityBuilderException("Timeout must be greater than zero");
		}
		return this;
	}

	/**
	 * Only one start state is allowed; a second call names both states in the exception. The start
	 * state is a Regular state with no time measurement.
	 */
	public MobileActivityBuilder startState(String id) throws ActivityBuilderException {
		if (startStateName != null) {
			throw new ActivityBuilderException("There are two start states: [" + startStateName + "] and [" + id + "]");
		}
		startStateName = id;
		return state(id, ModelState.Type.Regular, false);
	}

	public MobileActivityBuilder matchState(String id) throws ActivityBuilderException {
		return state(id, ModelState.Type.Match, false);
	}

	public MobileActivityBuilder noMatchState(String id) throws ActivityBuilderException {
		return state(id, ModelState.Type.NoMatch, false);
	}

	public MobileActivityBuilder state(String id, boolean measureTimeToNextState) throws ActivityBuilderException {
		return state(id, ModelState.Type.Regular, measureTimeToNextState);
	}

	/**
	 * Every state method goes through here: the name is recorded and becomes the current state,
	 * then empty or duplicate names throw.
	 */
	private MobileActivityBuilder state(String id, ModelState.Type type, boolean measureTimeToNextState) throws ActivityBuilderException {
		statesNames.add(id);
		lastStateName = id;
		if (StringUtils.isEmpty(id)) {
			throw new ActivityBuilderException(type + " state name cannot be empty");
		}
		if (states.containsKey(id)) {
			throw new ActivityBuilderException("Duplicate state name [" + id + "]");
		}
		states.put(id, new ModelState(id, type, measureTimeToNextState));
		return this;
	}

	/**
	 * Works only right after a state declaration; otherwise lastStateName is null and this throws.
	 */
	public MobileActivityBuilder setAvailable(boolean available) throws ActivityBuilderException {
		if (lastStateName == null) {
			throw new ActivityBuilderException("Must define action setAvailable on state");
		}
		states.get(lastStateName).setAvailable(available);
		return this;
	}

	/**
	 * The validator checks the current state, the timer name and the duration first. The timer is
	 * then recorded so timer transitions can name it, attached to the current state, and its
	 * activity key is marked defined.
	 */
	public MobileActivityBuilder defineTimer(String timerName, int durationSeconds) throws ActivityBuilderException {
		MobileActivityBuilderValidator.stateTimer(lastStateName, startStateName, states, "defineTimer", timerName, durationSeconds);
		definedTimers.add(timerName);
		states.get(lastStateName).defineTimer(timerName, durationSeconds);
		activityKeyFactory.get(timerName).define();
		return this;
	}

	/**
	 * Same as defineTimer, but the name is not added to definedTimers, so a timer transition only
	 * accepts it if defineTimer also declared it somewhere.
	 */
	public MobileActivityBuilder redefineTimer(String timerName, int durationSeconds) throws ActivityBuilderException {
		MobileActivityBuilderValidator.stateTimer(lastStateName, startStateName, states, "redefineTimer", timerName, durationSeconds);
		states.get(lastStateName).redefineTimer(timerName, durationSeconds);
		activityKeyFactory.get(timerName).define();
		return this;
	}

	/**
	 * Several package names can be given; they collect in a set, so repeats are ignored. getModel
	 * needs at least one.
	 */
	public MobileActivityBuilder packageName(String packageName) throws ActivityBuilderException {
		lastStateName = null;
		if (StringUtils.isEmpty(packageName)) {
			throw new ActivityBuilderException("Empty package name");
		}
		packageNames.add(packageName);
		return this;
	}

	public MobileActivityBuilder restrictDeviceType(DeviceType deviceType) throws ActivityBuilderException {
		lastStateName = null;
		if (deviceType == null) {
			throw new ActivityBuilderException("Empty device type");
		}
		this.deviceType = deviceType;
		return this;
	}

	/**
	 * Adds to the allowed versions; repeated calls add to the set rather than replacing it.
	 */
	public MobileActivityBuilder restrictVersions(String... versions) throws ActivityBuilderException {
		lastStateName = null;
		this.versions.addAll(Arrays.asList(versions));
		return this;
	}

	/**
	 * fromStateName and toStateName are only resolved and checked in getModel, so the states may
	 * be declared after the transition.
	 */
	public MobileActivityBuilder event(String transitionName, String fromStateName, String toStateName, Literal literal) throws ActivityBuilderException {
		lastStateName = null;
		if (StringUtils.isEmpty(transitionName)) {
			throw new ActivityBuilderException("Event transition name cannot be empty");
		}
		if (timerTransitions.containsKey(transitionName)) {
			throw new ActivityBuilderException("Duplicate transition name [" + transitionName + "]");
		}
		// put returns the earlier value under the same name, so a non-null result shows the name
		// was already taken by another event transition.
		if (eventTransitions.put(transitionName, new ModelEventTransition(transitionName, fromStateName, toStateName, literal)) != null) {
			throw new ActivityBuilderException("Duplicate transition name [" + transitionName + "]");
		}
		return this;
	}

	/**
	 * fromStateNameRegex is matched later against every Regular state's full name, and one
	 * transition is generated for each state it matches.
	 */
	public MobileActivityBuilder events(String transitionNamePrefix, String fromStateNameRegex, String toStateName, Literal literal) throws ActivityBuilderException {
		lastStateName = null;
		if (StringUtils.isEmpty(transitionNamePrefix)) {
			throw new ActivityBuilderException("Event transition name prefix cannot be empty");
		}
		regexTransitions.add(new RegexTransitionsTemplate(transitionNamePrefix, fromStateNameRegex, toStateName, literal));
		return this;
	}

	/**
	 * Names must be unique across both timer and event transitions. The timer's activity key is
	 * marked referenced here; it is marked defined by defineTimer or redefineTimer.
	 */
	public MobileActivityBuilder timer(String transitionName, String fromStateName, String toStateName, String timerName) throws ActivityBuilderException {
		lastStateName = null;
		if (StringUtils.isEmpty(transitionName)) {
			throw new ActivityBuilderException("Timer transition name cannot be empty");
		}
		if (timerTransitions.containsKey(transitionName) || eventTransitions.containsKey(transitionName)) {
			throw new ActivityBuilderException("Duplicate transition name [" + transitionName + "]");
		}
		if (timerTransitions.put(transitionName, new ModelTimerTransition(transitionName, fromStateName, toStateName, timerName)) != null) {
			throw new ActivityBuilderException("Duplicate transition name [" + transitionName + "]");
		}
		activityKeyFactory.get(timerName).reference();
		return this;
	}

	public MobileActivityBuilder out(AttributeTypes.Contextual type, String uiName, String captureName) throws ActivityBuilderException {
		return out(type, uiName, captureName, null, null);
	}

	/**
	 * With no capture name, the attribute type's string form is used: for example, out(X, "Label",
	 * null) captures under the key named by X.toString(). The key is both defined and referenced,
	 * so the key-usage check passes for it.
	 */
	public MobileActivityBuilder out(AttributeTypes.Contextual type, String uiName, String captureName, String convertPattern, String convertTo) throws ActivityBuilderException {
		lastStateName = null;
		if (contextuals.containsKey(type)) {
			throw new ActivityBuilderException("Duplicate contextual attribute " + type);
		}
		captureName = StringUtils.isNotEmpty(captureName) ? captureName : type.toString();
		// createKey picks the endpoint or the activity key map from the capture name's prefix.
		ModelDictionaryKey key = createKey(captureName);
		ModelContextualAttribute ctx = new ModelContextualAttribute(type, uiName, captureName, convertPattern, convertTo);
		contextuals.put(type, ctx);
		key.define();
		key.reference();
		return this;
	}

	public MobileActivityBuilder outActivityResponse() throws ActivityBuilderException {
		monitored(AttributeTypes.Monitored.ActivityResponse, "");
		return this;
	}

	public MobileActivityBuilder outActivityResponse(String oid) throws ActivityBuilderException {
		monitored(AttributeTypes.Monitored.ActivityResponse, oid);
		return this;
	}

	public MobileActivityBuilder outAvailability() throws ActivityBuilderException {
		monitored(AttributeTypes.Monitored.Availability, "");
		return this;
	}

	public MobileActivityBuilder outAvailability(String oid) throws ActivityBuilderException {
		monitored(AttributeTypes.Monitored.Availability, oid);
		return this;
	}

	/**
	 * ActivityResponse and Availability go through their own methods; any other monitored type is
	 * recorded here.
	 */
	public MobileActivityBuilder out(AttributeTypes.Monitored type, String oid) throws ActivityBuilderException {
		switch (type) {
		case ActivityResponse:
			throw new ActivityBuilderException("Use outActivityResponse");
		case Availability:
			throw new ActivityBuilderException("Use outAvailability");
		default:
			monitored(type, oid);
		}
		return this;
	}

	/**
	 * Each monitored type may be added only once. A non-empty oid becomes an activity key marked
	 * defined and referenced; an empty oid adds no key.
	 */
	private void monitored(AttributeTypes.Monitored type, String oid) throws ActivityBuilderException {
		lastStateName = null;
		if (monitored.containsKey(type)) {
			throw new ActivityBuilderException("Duplicate monitored attribute " + type);
		}
		if (!StringUtils.isEmpty(oid)) {
			ModelDictionaryKey key = activityKeyFactory.get(oid);
			key.define();
			key.reference();
		}
		monitored.put(type, new ModelMonitoredAttribute(type, oid));
	}

	/**
	 * Checks run in a fixed order: package name, monitored attributes, start state, then
	 * transition expansion and attachment, which must come before the check that each regular
	 * state has transitions. If any step throws, model stays null.
	 */
	public ActivityModel getModel() throws ActivityBuilderException {
		if (model == null) {
			// build and validate model, then lock to prevent future changes
			if (packageNames.isEmpty()) {
				throw new ActivityBuilderException("package name not set");
			}
			MobileActivityBuilderValidator.hasMonitored(activityId, monitored.values());
			MobileActivityBuilderValidator.hasStartState(startStateName);
			addTransitionsToStates();
			MobileActivityBuilderValidator.regularStatesHaveTransitions(states);
			switch (type) {
			case MobileDeviceMetrics:
			case MacDeviceMetrics:
				validateDeviceMetric();
				break;
			case MobileUserActivity:
				validateRegularStateMachine();
				break;
			default:
				throw new ActivityBuilderException("Unexpected monitor type " + type);
			}
			// States are locked only after all checks pass, so a failed getModel leaves them open
			// to change.
			for (ModelState state : states.values()) {
				state.lock();
			}
			model = new ActivityModel();
		}
		return model;
	}

	/**
	 * A device-metric activity is a start state with direct event transitions to Match states.
	 * With n states there must be exactly n-1 event transitions: a start state and two match
	 * states need two transitions.
	 */
	private void validateDeviceMetric() throws ActivityBuilderException {
		if (!timerTransitions.isEmpty()) {
			throw new ActivityBuilderException("Device metric activity cannot contain timer transitions");
		}
		if (!regexTransitions.isEmpty()) {
			throw new ActivityBuilderException("Device metric activity cannot contain transitions templates");
		}
		int numStates = states.size();
		if (numStates < 2) {
			throw new ActivityBuilderException("Device metric activity may only contain at least a start and endmatch states");
		}
		if (eventTransitions.size() != numStates - 1) {
			throw new ActivityBuilderException("Device metric activity may only contain transitions between the start state and match state(s) (there should be " + (numStates - 1) + " transitions for the " + numStates + " states)");
		}
		// Checks only the transitions leaving the start state; each must lead to a Match state.
		for (ModelEventTransition transition : states.get(startStateName).getEventTransitions()) {
			ModelState toState = transition.getToState();
			if (toState.type != ModelState.Type.Match) {
				throw new ActivityBuilderException("Device metric activity may only contain transitions between the start state and match state, " + toState.name + " is a " + toState.type + " state");
			}
		}
		defineContextualKeys();
	}

	/**
	 * Makes sure each contextual attribute's capture key is marked defined, and creates it through
	 * createKey if it does not exist yet.
	 */
	private void defineContextualKeys() {
		for (ModelContextualAttribute ctx : contextuals.values()) {
			ModelDictionaryKey key = createKey(ctx.captureName);
			if (!key.isDefined()) {
				key.define();
			}
		}
	}

	/**
	 * For user-activity machines: monitored attributes and key usage are checked, then a walk from
	 * the start state must reach a match state, and all states must have been visited.
	 */
	private void validateRegularStateMachine() throws ActivityBuilderException {
		MobileActivityBuilderValidator.validMonitored(activityId, type, monitored.values());
		MobileActivityBuilderValidator.activityKeysDefinedAndReferences(activityKeyFactory.values());
		MobileActivityBuilderValidator.startStateDoesNotLeadToNoMatchState(states, startStateName);
		Set<String> traversedStates = new HashSet<String>();
		// The walk fills traversedStates, and allStatesTraversed then compares that set with all
		// states and the defined timers.
		if (!MobileActivityBuilderValidator.walkStatesAndTransitions(traversedStates, states, startStateName)) {
			throw new ActivityBuilderException("State machine cannot reach a match state");
		}
		MobileActivityBuilderValidator.allStatesTraversed(states, traversedStates, definedTimers);
		// An explicit Iterator is used so entries can be removed while the loop runs. Contextuals
		// whose activity capture key was never defined are logged and dropped instead of failing
		// the build; endpoint-prefixed ones are kept as they are.
		for (Iterator<Map.Entry<AttributeTypes.Contextual, ModelContextualAttribute>> ctxIterator = contextuals.entrySet().iterator(); ctxIterator.hasNext(); ) {
			Map.Entry<AttributeTypes.Contextual, ModelContextualAttribute> ctxEntry = ctxIterator.next();
			ModelContextualAttribute ctx = ctxEntry.getValue();
			if (ctx.captureName.startsWith(ENDPOINT_DICTIONARY_PREFIX)) {
				continue;
			}
			if (!activityKeyFactory.get(ctx.captureName).isDefined()) {
				logger.error("Removing undefined contextual " + ctx);
				ctxIterator.remove();
			}
		}
	}

	/**
	 * Must run once per build before the state checks, because it is the only place transitions
	 * get attached to their ModelState objects.
	 */
	private void addTransitionsToStates() throws ActivityBuilderException {
		// translate templates to actual transitions
		for (RegexTransitionsTemplate transitionTemplate : regexTransitions) {
			for (ModelState state : states.values()) {
				if (state.name.matches(transitionTemplate.fromStateNameRegex) && state.type == ModelState.Type.Regular) {
					// Generated names follow prefix--from-to: prefix "err", state "s1" and target
					// "fail" give "err--s1-fail". A name equal to an existing event transition
					// replaces that entry.
					String name = transitionTemplate.namePrefix + "--" + state.name + "-" + transitionTemplate.toStateName;
					eventTransitions.put(name, new ModelEventTransition(name, state.name, transitionTemplate.toStateName, transitionTemplate.literal));
				}
			}
		}
		// add the transitions to their from states and check the transition model elements
		for (ModelEventTransition transition : eventTransitions.values()) {
			// The validator resolves and checks the transition's states before getFromState is
			// used on the next line.
			MobileActivityBuilderValidator.transition(states, transition);
			transition.getFromState().add(transition);
		}
		for (ModelTimerTransition transition : timerTransitions.values()) {
			MobileActivityBuilderValidator.transition(states, transition);
			transition.getFromState().add(transition);
			// The timer check runs after the transition has already been attached to its state,
			// but the exception still stops getModel.
			if (!definedTimers.contains(transition.timerName)) {
				throw new ActivityBuilderException("Unknown timer name [" + transition.timerName + "] in transition [" + transition.name + "]");
			}
		}
	}

	@Override
	public String toString() {
		return "ActivityModelBuilder{" +
				"activityId=" + activityId +
				", type=" + type +
				", states=" + states +
				", events=" + eventTransitions +
				", timerTransitions=" + timerTransitions +
				", regexTransitions=" + regexTransitions +
				", contextuals=" + contextuals +
				", monitored=" + monitored +
				", definedTimers=" + definedTimers +
				", endpointKeys=" + endpointKeyFactory +
				", activityKeys=" + activityKeyFactory +
				", packageNames=" + packageNames +
				", startStateName='" + startStateName + '\'' +
				", seconds=" + seconds +
				", lastStateName='" + lastStateName + '\'' +
				'}';
	}

	/**
	 * Singular object for both {@link Cartridges} and {@link MobileSdk}.
	 */
	@Override
	public MobileSdk getMobile() {
		return this;
	}

	@Override
	public Literal literal(Entity entity) {
		return new ModelSingleMobileLiteral(entity);
	}

	/**
	 * Wraps a rule in an SDK-call entity, which literal() can then turn into a transition literal.
	 */
	@Override
	public Entity sdk(Rule rule) {
		return new MobileSdkCallEntity(rule);
	}

	@Override
	public DictionaryRelatedRule exact(String key, String exactMatchValue) {
		return new ModelMatchRule(key, MatchType.exact, exactMatchValue, true);
	}

	@Override
	public DictionaryRelatedRule exactCaseInsensitive(String key, String exactMatchValue) {
		return new ModelMatchRule(key, MatchType.exact, exactMatchValue, false);
	}

	@Override
	public DictionaryRelatedRule substring(String key, String substring) {
		return new ModelMatchRule(key, MatchType.substring, substring, true);
	}

	@Override
	public DictionaryRelatedRule substringCaseInsensitive(String key, String substring) {
		return new ModelMatchRule(key, MatchType.substring, substring, false);
	}

	@Override
	public DictionaryRelatedRule regex(String key, String regex) throws ActivityBuilderException {
		if ("APP_EVENT_NAME".equals(key)) {
			throw new ActivityBuilderException("Cannot perform regular expression comparing on APP_EVENT_NAME");
		}
		return new ModelMatchRule(key, MatchType.regex, regex, true);
	}

	@Override
	public DictionaryRelatedRule regexCaseInsensitive(String key, String regex) throws ActivityBuilderException {
		if ("APP_EVENT_NAME".equals(key)) {
			throw new ActivityBuilderException("Cannot perform regular expression comparing on APP_EVENT_NAME");
		}
		return new ModelMatchRule(key, MatchType.regex, regex, false);
	}

	/**
	 * Compares an event value with a stored dictionary entry. The key is found or created through
	 * createKey, but it is not marked defined or referenced here.
	 */
	@Override
	public Rule dictionaryMatch(String eventKey, String dictionaryEntryName) {
		return new ModelDictionaryCompareRule(eventKey, createKey(dictionaryEntryName));
	}

	/**
	 * Snapshot made by getModel once the checks pass. Lists are unmodifiable copies, but
	 * packageNames, versions and the start state are the builder's own objects, not copies.
	 */
	public class ActivityModel {
		public final String name;
		public final int monitorId;
		public final int activityId;
		public final MonitorType type;
		public final int timeoutSeconds;
		public final Set<String> packageNames;
		public final Set<String> versions;
		public final DeviceType deviceType;
		public final ModelState startState;
		public final List<RegexTransitionsTemplate> regexTransitions;
		public final List<String> statesNames;
		public final List<ModelContextualAttribute> contextuals;
		public final List<ModelMonitoredAttribute> monitored;
		public final List<ModelDictionaryKey> activityKeys;
		/**
		 * Filled in later by setMonitoredIds rather than by the builder.
		 */
		private Map<AttributeTypes.Monitored, Integer> monitoredIds;

		private ActivityModel() {
			MobileActivityBuilder builder = MobileActivityBuilder.this;
			this.name = builder.name;
			this.monitorId = builder.monitorId;
			this.activityId = builder.activityId;
			this.type = builder.type;
			this.timeoutSeconds = builder.seconds;
			this.packageNames = builder.packageNames;
			this.versions = builder.versions;
			this.deviceType = builder.deviceType;
			// startStateName is never null here when built through getModel, because hasStartState
			// has already passed.
			this.startState = MobileActivityBuilder.this.startStateName == null ? null : builder.states.get(MobileActivityBuilder.this.startStateName);
			this.regexTransitions = Collections.unmodifiableList(new ArrayList<RegexTransitionsTemplate>(builder.regexTransitions));
			this.statesNames = Collections.unmodifiableList(new ArrayList<String>(builder.statesNames));
			this.contextuals = Collections.unmodifiableList(new ArrayList<ModelContextualAttribute>(builder.contextuals.values()));
			this.monitored = Collections.unmodifiableList(new ArrayList<ModelMonitoredAttribute>(builder.monitored.values()));
			this.activityKeys = Collections.unmodifiableList(new ArrayList<ModelDictionaryKey>(builder.activityKeyFactory.values()));
		}

		/**
		 * setMonitoredIds must be called first with an entry for the type; a missing map or entry
		 * makes the unboxing of null throw NullPointerException.
		 */
		public int getMonitoredId(AttributeTypes.Monitored type) {
			return monitoredIds.get(type);
		}

		public void setMonitoredIds(Map<AttributeTypes.Monitored, Integer> monitoredIds) {
			this.monitoredIds = monitoredIds;
		}

		@Override
		public String toString() {
			return "ActivityModel{" +
					"name='" + name + '\'' +
					", monitorId=" + monitorId +
					", activityId=" + activityId +
					", type=" + type +
					", timeout=" + timeoutSeconds +
					", packageNames=" + packageNames +
					", versions=" + versions +
					", deviceType=" + deviceType +
					", contextuals=" + contextuals +
					", monitored=" + monitored +
					", activityKeys=" + activityKeys +
					", monitoredIds=" + monitoredIds +
					'}';
		}
	}

	/**
	 * For example, "_endpoint.host" goes to the endpoint map and "user" to the activity map; in
	 * the activity map an unknown name creates a new key.
	 */
	private ModelDictionaryKey createKey(String name) {
		Map<String, ModelDictionaryKey> keyFactory = name.startsWith(ENDPOINT_DICTIONARY_PREFIX) ? endpointKeyFactory : activityKeyFactory;
		return keyFactory.get(name);
	}

	/**
	 * Rule comparing an event dictionary value with a fixed value by exact, substring or regex
	 * match. Calling one of define, redefine, reference or referenceOrDefine links it to a
	 * dictionary entry and marks that key's usage.
	 */
	public class ModelMatchRule implements DictionaryRelatedRule {
		public final String key;
		public final MatchType matchType;
		public final String value;
		public final boolean caseSensitive;
		/**
		 * Stays none, with dictionaryKey null, until one of the relation methods runs;
		 * getDictionaryKeyName needs dictionaryKey to be set.
		 */
		private DictionaryRelationType dictionaryRelationType = DictionaryRelationType.none;
		private ModelDictionaryKey dictionaryKey;
		private String idFormat = "";

		private ModelMatchRule(String key, MatchType matchType, String value, boolean caseSensitive) {
			this.key = key;
			this.matchType = matchType;
			this.value = value;
			this.caseSensitive = caseSensitive;
		}

		public String getDictionaryKeyName() {
			return dictionaryKey.getName();
		}

		public DictionaryRelationType getDictionaryRelationType() {
			return dictionaryRelationType;
		}

		public String getIdFormat() {
			return idFormat;
		}

		@Override
		public Rule define(String dictionaryEntryName) {
			return define(dictionaryEntryName, "");
		}

		@Override
		public Rule define(String dictionaryEntryName, String idFormat) {
			if (StringUtils.isNotEmpty(idFormat) && matchType != MatchType.regex) {
				throw new IllegalArgumentException("Can only define idFormat [" + idFormat + "] on regex-rules and not on " + matchType + " rule");
			}
			this.idFormat = idFormat;
			dictionaryRelationType = DictionaryRelationType.define;
			dictionaryKey = createKey(dictionaryEntryName);
			dictionaryKey.define();
			return this;
		}

		@Override
		public Rule redefine(String dictionaryEntryName) {
			dictionaryRelationType = DictionaryRelationType.redefine;
			dictionaryKey = createKey(dictionaryEntryName);
			dictionaryKey.define();
			return this;
		}

		@Override
		public Rule reference(String dictionaryEntryName) {
			dictionaryRelationType = DictionaryRelationType.reference;
			dictionaryKey = createKey(dictionaryEntryName);
			dictionaryKey.reference();
			return this;
		}

		@Override
		public Rule referenceOrDefine(String dictionaryEntryName) {
			dictionaryRelationType = DictionaryRelationType.referenceOrDefine;
			dictionaryKey = createKey(dictionaryEntryName);
			dictionaryKey.define();
			dictionaryKey.reference();
			return this;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "{" +
					"key='" + key + '\'' +
					", matchType=" + matchType +
					", value='" + value + '\'' +
					", caseSensitive=" + caseSensitive +
					", dictionaryRelationType=" + dictionaryRelationType +
					", dictionaryEntry=" + dictionaryKey +
					'}';
		}
	}

	/**
	 * The allOf and anyOf overloads take from 2 to 10 elements and only pass them on to the
	 * grouping constructors.
	 */
	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2) throws ActivityBuilderException {
		return new AllOf(e1, e2);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5, e6);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5, e6, e7);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5, e6, e7, e8);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8, BaseTransitionElement e9) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5, e6, e7, e8, e9);
	}

	public Grouping allOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8, BaseTransitionElement e9, BaseTransitionElement e10) throws ActivityBuilderException {
		return new AllOf(e1, e2, e3, e4, e5, e6, e7, e8, e9, e10);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2) throws ActivityBuilderException {
		return new AnyOf(e1, e2);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5, e6);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5, e6, e7);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5, e6, e7, e8);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8, BaseTransitionElement e9) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5, e6, e7, e8, e9);
	}

	public Grouping anyOf(BaseTransitionElement e1, BaseTransitionElement e2, BaseTransitionElement e3, BaseTransitionElement e4, BaseTransitionElement e5, BaseTransitionElement e6, BaseTransitionElement e7, BaseTransitionElement e8, BaseTransitionElement e9, BaseTransitionElement e10) throws ActivityBuilderException {
		return new AnyOf(e1, e2, e3, e4, e5, e6, e7, e8, e9, e10);
	}

	/**
	 * Wraps a single element in a Never grouping.
	 */
	public Grouping never(BaseTransitionElement e) throws ActivityBuilderException {
		return new Never(e);
	}

	/**
	 * Binds this builder as "builder" and wraps the script in the generated prefix and suffix, so
	 * builder calls can be written without a receiver: "startState('a')" runs as builder.with {
	 * startState('a') }. Script errors are logged with the full script text and then thrown again.
	 */
	public void applyGroovy(String groovyClosure) throws Exception {
		Binding binding = new Binding();
		binding.setVariable(builderBindName, this);
		GroovyShell shell = new GroovyShell(binding);
		groovyClosure = prefix + groovyClosure + suffix;
		logger.debug("Running groovy on {}:\n{}", getClass().getName(), groovyClosure);
		try {
			shell.evaluate(groovyClosure);
		} catch (Exception e) {
			logger.error("Activity groovy script error: {}\n{}", e.getMessage(), groovyClosure);
			throw e;
		}
	}

	/**
	 * These constants must come before the static block, because Java does not allow a static
	 * initializer to read a static field declared below it.
	 */
	private static final String builderBindName = "builder";
	/**
	 * Classes imported into every script, so their names can be used without package qualifiers.
	 */
	private static final Class[] imports = {
			AttributeTypes.Contextual.class,
			AttributeTypes.Monitored.class,
			Cartridges.class,
			ApplicationEvent.class,
	};
	/**
	 * Every public static member is imported, so DeviceType constants can be used by their short
	 * names.
	 */
	private static final Class[] staticImports = {
			DeviceType.class,
	};
	static {
		StringBuilder s = new StringBuilder();
		for (Class<?> cls : imports) {
			// Nested class binary names use '$', which Groovy import statements do not accept, so
			// AttributeTypes$Contextual becomes AttributeTypes.Contextual.
			s.append("import ").append(cls.getName().replace('$', '.')).append("\n");
		}
		for (Class<?> cls : staticImports) {
			s.append("import static ").append(cls.getName().replace('$', '.')).append(".*\n");
		}
		s.append('\n');
		// Opens a with-closure on the bound builder, which suffix closes after the user's script.
		s.append('\n').append(builderBindName).append(".with {");
		prefix = s.toString();
		suffix = "\n}";
	}

	/**
	 * Set by the static block above; Java allows a static block to assign a static final field
	 * declared later in the class.
	 */
	private static final String prefix;
	private static final String suffix;


}
