/*
 * Turns an activity model into builder script text, one line per entry, kept in a buffer that
 * getGroovy returns. The constructor calls walkModel. beforeWalk writes package names, the timeout
 * and any restrictions. walkStates writes every state reachable from the start state and then
 * those states' transitions, and walkAttributes writes the contextual and monitored outputs. Each
 * model element is rendered by a projector looked up by its exact runtime class in one static map
 * filled by the static block. Nested elements call back into that map with depth plus one, and the
 * depth chooses the line-break and tab prefix taken from tabs.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.activities.builder.Cartridges;
import com.evvirex.mdg.jda.activities.builder.DictionaryRelationType;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.builder.ModelContextualAttribute;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryCompareRule;
import com.evvirex.mdg.jda.activities.builder.ModelEventTransition;
import com.evvirex.mdg.jda.activities.builder.ModelMonitoredAttribute;
import com.evvirex.mdg.jda.activities.builder.ModelSingleMobileLiteral;
import com.evvirex.mdg.jda.activities.builder.ModelState;
import com.evvirex.mdg.jda.activities.builder.ModelTimerTransition;
import com.evvirex.mdg.jda.activities.builder.ModelTransition;
import com.evvirex.mdg.jda.activities.grouping.AllOf;
import com.evvirex.mdg.jda.activities.grouping.AnyOf;
import com.evvirex.mdg.jda.activities.grouping.Grouping;
import com.evvirex.mdg.jda.activities.grouping.Never;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.entities.MobileSdkCallEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;

public class GroovyActivityProjector extends ActivityProjector {

  // lazily built indentation prefixes: a new line followed by one tab per depth level
  private static final Map<Integer, String> tabs = LazyMap.decorate(new HashMap<Integer, String>(), new Transformer() {
    // LazyMap calls transform only for a missing key and stores the result, so each depth is built
    // once from the entry one level up; depth 2 becomes a newline followed by two tabs.
    @Override
    public Object transform(Object o) {

      final int depth = (Integer) o;
      if (depth == 0) {
        return "\n";
      } else {
        // Reading depth - 1 through the map fills any missing lower depths first, so a first
        // request for depth 4 also fills entries 0 to 3.
        return tabs.get(depth - 1) + '\t';
      }
    }
  });

  @SuppressWarnings("unused")
  private static final Class<?>[] IMPORTS = new Class<?>[] { AttributeTypes.Contextual.class, AttributeTypes.Monitored.class, Cartridges.class,
      ApplicationEvent.class, };

  @SuppressWarnings("unused")
  private static final Class<?>[] STATIC_IMPORTS = new Class<?>[] { Grouping.class, };

  /**
   * Written to while walkModel runs and never cleared, so getGroovy returns the whole script.
   */
  private final StringBuilder groovy = new StringBuilder();

  public GroovyActivityProjector(final MobileActivityBuilder.ActivityModel model) {
    super(model);
    // Runs after the field initialisers, so groovy already exists when output is written.
    walkModel();
  }

  public String getGroovy() {
    return groovy.toString();
  }

  /**
   * Every written line gets a leading tab and a trailing newline; code("timeout ", 30) appends
   * "\ttimeout 30\n".
   */
  private void code(final Object... s) {

    groovy.append('\t');
    for (Object part : s) {
      groovy.append(part);
    }
    groovy.append('\n');
  }

  @Override
  protected void beforeWalk() {
    // lets start with the activity, package names first: DaProbe reads an activity file as builder
    // text when it starts with packageName
    for (final String packageName : model.packageNames) {
      code("packageName '", escape(packageName), "'");
    }
    // The timeout is always written, each version gets its own line, and the device type line
    // appears only when one is set.
    code("timeout ", model.timeoutSeconds);
    for (final String version : model.versions) {
      code("restrictVersions '", escape(version), "'");
    }
    if (model.deviceType != null) {
      code("restrictDeviceType ", model.deviceType);
    }
  }

  @Override
  protected void walkStates() {

    // TreeMaps keyed by name make the output sorted by state name, not by discovery order: states
    // found as B then A are written A, B.
    final SortedMap<String, ModelState> states = new TreeMap<>();
    final SortedMap<String, ModelEventTransition> eventTransitions = new TreeMap<>();
    final SortedMap<String, ModelTimerTransition> timerTransitions = new TreeMap<>();

    // Without a start state nothing is collected, so no states and no transitions are written.
    if (model.startState != null) {
      collectStatesAndTransitions(states, eventTransitions, timerTransitions, model.startState);
    }

    // we first define all the states
    for (ModelState state : states.values()) {

      // The lookup uses the exact runtime class, so every state class that reaches here needs its
      // own entry in projectors.
      final Projector<String> projector = projectors.get(state.getClass());
      code(projector.get(model, 1, state));
    }

    // only after we declare the transitions
    for (ModelState state : states.values()) {

      // Transitions come from each state's own lists in list order; the collected transition maps
      // are filled but not read here.
      for (ModelEventTransition transition : state.getEventTransitions()) {

        final Projector<String> projector = projectors.get(transition.getClass());
        code(projector.get(model, 1, transition));
      }

      for (ModelTimerTransition transition : state.getTimerTransitions()) {
        final Projector<String> projector = projectors.get(transition.getClass());
        code(projector.get(model, 1, transition));
      }
    }

  }

  /**
   * Depth-first walk from a state through the target of each of its transitions, recording states
   * by name.
   */
  final private static void collectStatesAndTransitions(final SortedMap<String, ModelState> states,
      final SortedMap<String, ModelEventTransition> eventTransitions, final SortedMap<String, ModelTimerTransition> timerTransitions,
      final ModelState state) {

    // let's collect so we do not loop forever
    if (states.containsKey(state.name)) {
      // The check is by name, so a second state object with an already-seen name is skipped
      // together with its transitions.
      return;
    } else {
      states.put(state.name, state);
    }

    // Event transitions are followed before timer transitions, which decides which same-named
    // state object is reached first.
    collectStateTransitions(states, eventTransitions, timerTransitions, eventTransitions, state.getEventTransitions());
    collectStateTransitions(states, eventTransitions, timerTransitions, timerTransitions, state.getTimerTransitions());
  }

  private static final <T extends ModelTransition> void collectStateTransitions(final SortedMap<String, ModelState> states,
      final SortedMap<String, ModelEventTransition> eventTransitions, final SortedMap<String, ModelTimerTransition> timerTransitions,
      final SortedMap<String, T> myTransitions, final List<T> stateTransitions) {

    for (T transition : stateTransitions) {
      // A later transition with the same name replaces the earlier entry.
      myTransitions.put(transition.name, transition);
      collectStatesAndTransitions(states, eventTransitions, timerTransitions, transition.getToState());
    }
  }

  @Override
  protected void walkAttributes() {

    // simple contextuals
    for (ModelContextualAttribute attribute : model.contextuals) {

      // Contextual outputs come first, then monitored ones, each in list order.
      final Projector<String> projector = projectors.get(attribute.getClass());
      code(projector.get(model, 1, attribute));
    }

    // simple monitored
    for (ModelMonitoredAttribute attribute : model.monitored) {

      final Projector<String> projector = projectors.get(attribute.getClass());
      code(projector.get(model, 1, attribute));
    }

  }

  @Override
  protected void afterWalk() {
    // nothing to close: the builder's applyGroovy wraps the text in its own block
  }

  ////////////////////////////////////////////////////////
  // projection routines ////////////////////////////////
  ///////////////////////////////////////////////////////

  private final static Map<Class<?>, Projector<String>> projectors = new HashMap<>();
  static {

    // Each constructor registers the new projector in projectors under the given class, so no
    // reference needs to be kept here.
    new GroovyGroupingProjector<>(AllOf.class, "allOf");
    new GroovyGroupingProjector<>(AnyOf.class, "anyOf");
    new GroovyGroupingProjector<>(Never.class, "never");

    // GroovyProjector instances hand the shared map to their ClassProjector superclass; the map is
    // the only holder of these objects.
    new GroovyProjector<ModelState>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelState state) {

        // Timer calls chain onto the definition, written with parentheses so they apply to what it
        // returns. A state A with timer t of 30 gives state('A', false).defineTimer('t',30).
        String groovy = stateDef(model, state);

        for (Map.Entry<String, Integer> timer : state.getDefinedTimers().entrySet()) {
          groovy += addStateTimerDefinition("defineTimer", timer);
        }

        for (Map.Entry<String, Integer> timer : state.getRedefinedTimers().entrySet()) {
          groovy += addStateTimerDefinition("redefineTimer", timer);
        }
        
        // A null result means setAvailable was never chosen, so no call is chained; true or false
        // is written as is.
        if (state.isSetAvailable() != null) {
          groovy += ".setAvailable(" + state.isSetAvailable() + ')';
        }

        return groovy;
      }

      private String stateDef(final MobileActivityBuilder.ActivityModel model, final ModelState state) {
        switch (state.type) {
        case Regular:
          // The start state is found by identity and written without measureTimeToNextState.
          if (state == model.startState) {
            return "startState('" + escape(state.name) + "')";
          } else {
            return "state('" + escape(state.name) + "', " + state.measureTimeToNextState + ')';
          }
        case NoMatch:
          return "noMatchState('" + escape(state.name) + "')";
        case Match:
          return "matchState('" + escape(state.name) + "')";
        default:
          // Any other state type gives an empty definition, so its timer calls would be chained
          // onto nothing.
          return "";
        }
      }

      private String addStateTimerDefinition(final String action, final Map.Entry<String, Integer> timer) {
        final String name = timer.getKey();
        final Integer duration = timer.getValue();
        // For action redefineTimer, name t and duration 45 this returns ".redefineTimer('t',45)".
        return '.' + action + "('" + escape(name) + "'," + duration + ')';
      }
    };

    new GroovyProjector<ModelTimerTransition>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelTimerTransition transition) {
        // Transition name, source state, target state and timer name are all written as escaped
        // single-quoted strings.
        return "timer('" + escape(transition.name) + "', '" + escape(transition.fromStateName) + "', '" + escape(transition.toStateName) + "', '"
            + escape(transition.timerName) + "')";
      }
    };

    new GroovyProjector<ModelEventTransition>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelEventTransition transition) {

        // The literal is projected at depth + 1 and starts with its own line break; at depth 1 it
        // continues on a new line with two tabs, its entity at three and the rule at four.
        return "event('" + escape(transition.name) + "', '" + escape(transition.fromStateName) + "', '" + escape(transition.toStateName) + "',"
            + projectors.get(transition.literal.getClass()).get(model, depth + 1, transition.literal) + ')';
      }
    };

    new GroovyProjector<ModelContextualAttribute>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelContextualAttribute attr) {
        if (attr.convertPattern == null) {
          // The leading tab plus the one added by code gives two tabs; convertTo is written only
          // when convertPattern is not null.
          return "\tout Contextual." + attr.type + ", '" + escape(attr.uiName) + "', '" + escape(attr.captureName) + "'";
        } else {
          return "\tout Contextual." + attr.type + ", '" + escape(attr.uiName) + "', '" + escape(attr.captureName) + "', '"
              + escape(attr.convertPattern) + "', '" + escape(attr.convertTo) + "'";
        }
      }
    };

    new GroovyProjector<ModelMonitoredAttribute>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelMonitoredAttribute attr) {
        switch (attr.type) {
        case ActivityResponse:
          // An empty or null oid gives the no-argument form, otherwise the escaped oid is passed.
          return StringUtils.isNotEmpty(attr.oid) ? "outActivityResponse '" + escape(attr.oid) + "'" : "outActivityResponse()";
        case Availability:
          if (StringUtils.isNotEmpty(attr.oid)) {
            return "outAvailability '" + escape(attr.oid) + "'";
          } else {
            return "outAvailability()";
          }
        default:
          // All other types always write the oid argument.
          return "out Monitored." + attr.type + ", '" + escape(attr.oid) + "'";
        }
      }
    };

    new GroovyProjector<ModelSingleMobileLiteral>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelSingleMobileLiteral literal) {
        // The entity is rendered one level deeper, so it begins on its own line with one more tab.
        return tabs.get(depth) + "cartridges.mobile.literal(" + projectors.get(literal.entity.getClass()).get(model, depth + 1, literal.entity) + ')';
      }
    };

    new GroovyProjector<MobileSdkCallEntity>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final MobileSdkCallEntity mobile) {
        // The rule may itself be a grouping; it is found by its exact class like any other
        // element.
        return tabs.get(depth) + "cartridges.mobile.sdk(" + projectors.get(mobile.rule.getClass()).get(model, depth + 1, mobile.rule) + ')';
      }
    };

    new GroovyProjector<MobileActivityBuilder.ModelMatchRule>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final MobileActivityBuilder.ModelMatchRule rule) {
        // The method name is the match type followed by CaseInsensitive when matching ignores
        // case; a match type printing as equals with key k and value v, not case sensitive, gives
        // "cartridges.mobile.equalsCaseInsensitive('k', 'v'".
        String groovy = tabs.get(depth) + "cartridges.mobile." + rule.matchType + (rule.caseSensitive ? "" : "CaseInsensitive") + "('" + escape(rule.key)
            + "', '" + escape(rule.value) + "'";

        if (rule.getDictionaryRelationType() != DictionaryRelationType.none) {
          // A relation closes the match call and chains a call named after the relation type,
          // taking the dictionary key name as its first argument.
          groovy += ")." + rule.getDictionaryRelationType() + "('" + escape(rule.getDictionaryKeyName()) + "'";

          if (StringUtils.isNotEmpty(rule.getIdFormat())) {
            // The id format escapes only backslashes and single quotes before being quoted.
            groovy += ", '" + rule.getIdFormat().replace("\\", "\\\\").replace("'", "\\'") + "'";
          }
        }

        // The final parenthesis closes whichever call is still open: the match call, or the
        // chained relation call.
        return groovy + ')';
      }
    };

    new GroovyProjector<ModelDictionaryCompareRule>() {
      @Override
      protected String safeGet(final MobileActivityBuilder.ActivityModel model, final int depth, final ModelDictionaryCompareRule rule) {
        // Writes the event key and the dictionary key name, both escaped and single-quoted.
        return tabs.get(depth) + "cartridges.mobile.dictionaryMatch('" + escape(rule.eventKey) + "', '" + escape(rule.getDictionaryKeyName()) + "')";
      }
    };

  }

  private static abstract class GroovyProjector<IN> extends ClassProjector<IN, String> {

    protected GroovyProjector() {
      // All Groovy projectors share the static map with the grouping projectors, so nested lookups
      // find every kind.
      super(GroovyActivityProjector.projectors);
    }
  }

  private static class GroovyGroupingProjector<IN extends Grouping> extends GroupingProjector<IN, String> {

    private final String type;

    protected GroovyGroupingProjector(final Class<IN> inputClass, final String type) {
      super(inputClass, GroovyActivityProjector.projectors);

      this.type = type;
    }

    /**
     * Children are joined with commas, the builder's argument separator; each child starts with its
     * own line break and indentation. At depth 1 this gives "\n\tallOf(" followed by the children
     * at depth 2.
     */
    @Override
    protected String groupAll(final IN grouping, final List<String> children, final int depth) {

      // An empty grouping gives just the name with empty parentheses, such as "anyOf()".
      return tabs.get(depth) + type + '(' + StringUtils.join(children, ',') + ')';
    }

  }

  ///////////////////////
  // helper methods ////
  /////////////////////

  private static String escape(final String s) {
    // Backslashes are doubled first so that the backslashes added before quotes are not doubled
    // again; a'b becomes a\'b.
    return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
  }
}
