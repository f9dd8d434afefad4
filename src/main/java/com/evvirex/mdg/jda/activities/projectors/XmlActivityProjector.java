/*
 * Renders an activity model as an XML document held in one shared StringBuilder. The constructor
 * writes the XML declaration and calls walkModel, whose hook overrides here append the root and
 * activity elements, the package filter, states and transitions, measurements and the closing
 * tags. Each model element is rendered by a projector looked up by its runtime class in a static
 * registry that the static block fills once. Projectors return strings indented to the depth they
 * are given, and nest child elements by looking them up in the same registry at a deeper depth.
 * Indentation strings come from a lazily filled cache keyed by depth.
 */
package com.evvirex.mdg.jda.activities.projectors;

import com.evvirex.mdg.jda.activities.builder.DictionaryRelationType;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder.ActivityModel;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder.ModelMatchRule;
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
import com.evvirex.mdg.jda.statemachine.entities.MobileSdkCallEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;

public class XmlActivityProjector extends ActivityProjector {

    // Newline followed by one tab per depth level, built lazily per depth
    private static final Map<Integer, String> tabs = LazyMap.decorate(new HashMap<Integer, String>(), new Transformer() {
        @Override
        public Object transform(Object key) {
            // Each depth is built from the one below it, so asking for depth 2 first fills depth 0
            // with "\n" and depth 1 with "\n\t", then returns "\n\t\t". Every depth is computed
            // only once.
            int depth = (Integer) key;
            if (depth == 0) {
                return "\n";
            }
            return tabs.get(depth - 1) + "\t";
        }
    });
    /**
     * Receives all output in the order the walk hooks run; getXml reads it after construction.
     */
    private final StringBuilder xml;

    public XmlActivityProjector(ActivityModel model) {
        super(model);
        // The declaration goes in before walkModel so that it stays the first text in the
        // document.
        xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        walkModel();
    }

    /**
     * Returns the whole document built during construction, as a new String on each call.
     */
    public String getXml() {
        return xml.toString();
    }

    @Override
    protected void beforeWalk() {
        // Declares every namespace prefix the nested elements use (act, mobile, sys, xsi and
        // others). The hand-written tab counts here fix the root at depth 0 and the activity at
        // depth 1, which is why the projectors below are called with depth 3.
        xml.append('\n').append("<ActivityConfiguration xmlns:act=\"www.evvirex.com/activity\" xmlns:http=\"www.evvirex.com/http\" " +
                "xmlns:mobile=\"www.evvirex.com/mobile\" xmlns:net=\"www.evvirex.com/network\" xmlns:sys=\"www.evvirex.com/sys\" " +
                "xmlns:ui=\"www.evvirex.com/ui\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xml.append('\n').append('\t').append("<act:Activity xmlns=\"www.evvirex.com/activity\" timeout=\"").append(model.timeoutSeconds).append("\">");

        // With no package names no filter is written, one name is written bare, and several are
        // wrapped in act:OR one tab deeper; for example, two names give an OR element holding two
        // PackageName lines at three tabs.
        switch (model.packageNames.size()) {
            case 0:
                break;
            case 1:
                appendPackageName("\n\t\t", model.packageNames.iterator().next());
                break;
            default:
                xml.append("\n\t\t").append("<act:OR>");
                for (String packageName : model.packageNames) {
                    appendPackageName("\n\t\t\t", packageName);
                }
                xml.append("\n\t\t").append("</act:OR>");
                break;
        }
    }

    /**
     * Every PackageName element carries the same version list and device type. Versions are joined
     * with commas, so ["1.0", "2.0"] becomes version="1.0,2.0", and each attribute is left out
     * when its value is empty or null.
     */
    private void appendPackageName(String indent, String packageName) {
        xml.append(indent).append("<mobile:PackageName value=\"").append(packageName).append('"');
        if (!model.versions.isEmpty()) {
            xml.append(" version=\"").append(StringUtils.join(model.versions, ",")).append('"');
        }
        if (model.deviceType != null) {
            xml.append(" deviceType=\"").append(model.deviceType).append('"');
        }
        xml.append("/>");
    }

    @Override
    protected void walkStates() {
        // Sorted maps keyed by name make the output order follow names rather than traversal
        // order, and they merge entries that share a name.
        SortedMap<String, ModelState> states = new TreeMap<>();
        SortedMap<String, ModelEventTransition> eventTransitions = new TreeMap<>();
        SortedMap<String, ModelTimerTransition> timerTransitions = new TreeMap<>();
        // Without a start state, nothing is collected, but empty States and Transitions elements
        // are still written.
        if (model.startState != null) {
            collectStatesAndTransitions(states, eventTransitions, timerTransitions, model.startState);
        }

        xml.append("\n\t\t").append("<act:States>");
        for (ModelState state : states.values()) {
            xml.append(projectors.get(state.getClass()).get(model, 3, state));
        }
        xml.append("\n\t\t").append("</act:States>");

        xml.append("\n\t\t").append("<act:Transitions>");
        // All event transitions come before all timer transitions, and each group is sorted by
        // name.
        for (ModelEventTransition transition : eventTransitions.values()) {
            xml.append(projectors.get(transition.getClass()).get(model, 3, transition));
        }
        for (ModelTimerTransition transition : timerTransitions.values()) {
            xml.append(projectors.get(transition.getClass()).get(model, 3, transition));
        }
        xml.append("\n\t\t").append("</act:Transitions>");

    }

    /**
     * Depth-first walk from the given state. The state is stored before its transitions are
     * followed, so a transition that leads back to it stops at the containsKey check, and cycles
     * end. Only states reachable from the start state are collected; the first state seen under a
     * name is kept.
     */
    private static void collectStatesAndTransitions(SortedMap<String,ModelState> states, SortedMap<String, ModelEventTransition> eventTransitions,
                                                    SortedMap<String, ModelTimerTransition> timerTransitions, ModelState state) {
        if (states.containsKey(state.name)) {
            return;
        }
        states.put(state.name, state);
        collectStateTransitions(states, eventTransitions, timerTransitions, eventTransitions, state.getEventTransitions());
        collectStateTransitions(states, eventTransitions, timerTransitions, timerTransitions, state.getTimerTransitions());
    }

    /**
     * The type T ties each list to its matching map, so one loop serves both event and timer
     * transitions. Each transition's target state is then walked in turn.
     */
    private static <T extends ModelTransition> void collectStateTransitions(SortedMap<String,ModelState> states, SortedMap<String, ModelEventTransition> eventTransitions,
                                                                            SortedMap<String, ModelTimerTransition> timerTransitions, SortedMap<String, T> myTransitions,
                                                                            List<T> stateTransitions) {
        for (T transition : stateTransitions) {
            // A later transition with the same name replaces the earlier one.
            myTransitions.put(transition.name, transition);
            collectStatesAndTransitions(states, eventTransitions, timerTransitions, transition.getToState());
        }
    }

    @Override
    protected void walkAttributes() {
        // Contextual attributes are written before monitored ones, each group in list order.
        xml.append("\n\t\t").append("<act:Measurements>");
        for (ModelContextualAttribute attribute : model.contextuals) {
            xml.append(projectors.get(attribute.getClass()).get(model, 3, attribute));
        }
        for (ModelMonitoredAttribute attribute : model.monitored) {
            xml.append(projectors.get(attribute.getClass()).get(model, 3, attribute));
        }
        xml.append("\n\t\t").append("</act:Measurements>");
    }

    @Override
    protected void afterWalk() {
        // Closes the two elements opened in beforeWalk, innermost first.
        xml.append('\n').append('\t').append("</act:Activity>");
        xml.append('\n').append("</ActivityConfiguration>");
    }

    /**
     * The projectors created in the static block are not kept in variables; they reach this map
     * only through the map handed to their superclass constructors. It is declared before the
     * static block, so it already exists when that block runs.
     */
    private static final Map<Class<?>, Projector<String>> projectors = new HashMap<>();

    static {
        // A literal grouping uses the first tag and any other grouping uses the second; for
        // example, an AllOf becomes act:EACH as a literal and act:AND otherwise, while Never gives
        // act:NOT either way.
        new XmlGroupingProjector<>(AllOf.class, "EACH", "AND");
        new XmlGroupingProjector<>(AnyOf.class, "ANY", "OR");
        new XmlGroupingProjector<>(Never.class, "NOT", "NOT");

        new XmlProjector<ModelState>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelState state) {
                String xml = tabs.get(depth) + "<act:State id=\"" + state.name + "\"" +
                             stateTypeAttribute(model, state) + measure(model, state);
                // The element closes itself only when there are no timers and isSetAvailable is
                // null; otherwise its actions are nested inside it.
                if (state.getDefinedTimers().isEmpty() && state.getRedefinedTimers().isEmpty() && state.isSetAvailable() == null) {
                    return xml + "/>";
                }
                xml += '>';
                // Defined timers are written before redefined ones, and each timer gets its own
                // sys Action.
                for (Map.Entry<String, Integer> timer : state.getDefinedTimers().entrySet()) {
                    xml += appendStateTimer(depth, timer, "define");
                }
                for (Map.Entry<String, Integer> timer : state.getRedefinedTimers().entrySet()) {
                    xml += appendStateTimer(depth, timer, "redefine");
                }
                // The availability flag becomes a sys setValue action; for example, true gives
                // value="true".
                if (state.isSetAvailable() != null) {
                    xml += tabs.get(depth + 1) + "<act:Action act:cartridge=\"sys\">" +
                            tabs.get(depth + 2) + "<act:setValue name=\"isAvailable\" value=\"" + state.isSetAvailable() + "\"/>" +
                            tabs.get(depth + 1) + "</act:Action>";
                }
                return xml +
                        tabs.get(depth) + "</act:State>";
            }

            private String measure(ActivityModel model, ModelState state) {
                // Only regular states other than the start state get a measure attribute:
                // "application" when measureTimeToNextState is true, "user" when it is false.
                if (state.type == ModelState.Type.Regular && state != model.startState) {
                    return " measure=\"" + (state.measureTimeToNextState ? "application" : "user") + '"';
                } else {
                    return "";
                }
            }

            // Each result is a String. The start state is marked "start", match and no-match end
            // states are marked "endmatch" and "endnomatch", other regular states get no type
            // attribute, and any other type throws.
            private Object stateTypeAttribute(ActivityModel model, ModelState state) {
                switch (state.type) {
                    case Regular:
                        return state == model.startState ? " type=\"start\"" : "";
                    case Match:
                        return " type=\"endmatch\"";
                    case NoMatch:
                        return " type=\"endnomatch\"";
                    default:
                        throw new IllegalArgumentException("Unknown state type " + state.type);
                }
            }

            // For the entry ("t1", 30) with "define", this gives a sys:timer with act:id="t1",
            // act:idtype="define" and duration="30", two levels below the state.
            private String appendStateTimer(int depth, Map.Entry<String, Integer> timer, String defineOrRedefine) {
                return tabs.get(depth + 1) + "<act:Action act:cartridge=\"sys\">" +
                        tabs.get(depth + 2) + "<sys:timer act:id=\"" + timer.getKey() + "\" act:idtype=\"" + defineOrRedefine + "\" duration=\"" + timer.getValue() + "\"/>" +
                        tabs.get(depth + 1) + "</act:Action>";
            }
        };
        new XmlProjector<ModelTimerTransition>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelTimerTransition transition) {
                // The timer is referred to by name with idtype "reference", and the transition
                // fires on its "expired" event.
                return tabs.get(depth) + "<act:Transition from=\"" + transition.fromStateName + "\" id=\"" + transition.name + "\" to=\"" + transition.toStateName + "\">" +
                        tabs.get(depth + 1) + "<act:Literal act:cartridge=\"sys\">" +
                        tabs.get(depth + 2) + "<sys:timer act:id=\"" + transition.timerName + "\" act:idtype=\"reference\" event=\"expired\"/>" +
                        tabs.get(depth + 1) + "</act:Literal>" +
                        tabs.get(depth) + "</act:Transition>";
            }
        };
        new XmlProjector<ModelEventTransition>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelEventTransition transition) {
                // The literal's projector is chosen by its runtime class and rendered one level
                // deeper. Its own projector nests any further elements.
                return tabs.get(depth) + "<act:Transition id=\"" + transition.name + "\" from=\"" + transition.fromStateName + "\" to=\"" + transition.toStateName + "\">" +
                        projectors.get(transition.literal.getClass()).get(model, depth + 1, transition.literal) +
                        tabs.get(depth) + "</act:Transition>";
            }
        };
        new XmlProjector<ModelContextualAttribute>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelContextualAttribute attr) {
                String convert;
                // When a pattern is set, convertTo must be non-null because replace is called on
                // it. The pattern goes in CDATA, and the Configuration element gets an explicit
                // closing tag.
                if (attr.convertPattern != null) {
                    convert = "><Convert to=\"" + attr.convertTo.replace("\"", "&quot;") + "\"><![CDATA[" + attr.convertPattern + "]]></Convert></act:Configuration>";
                } else {
                    convert = "/>";
                }
                // The Configuration element and any Convert child share one line at depth + 1.
                return tabs.get(depth) + "<act:contextualAttribute diverseConfig=\"1\" saType=\"" + attr.type + "\" uiName=\"" + attr.uiName + "\">" +
                        tabs.get(depth + 1) + "<act:Configuration capture=\"" + attr.captureName + "\" xsi:type=\"TYPE_captureContextualAttributeConfiguration\"" + convert +
                        tabs.get(depth) + "</act:contextualAttribute>";
            }
        };
        new XmlProjector<ModelMonitoredAttribute>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelMonitoredAttribute attr) {
                // A null or empty oid gives a self-closing element with no Configuration child.
                if (StringUtils.isEmpty(attr.oid)) {
                    return tabs.get(depth) + "<act:monitoredAttribute enabled=\"true\" maType=\"" + attr.type + "\"/>";
                }
                return tabs.get(depth) + "<act:monitoredAttribute enabled=\"true\" maType=\"" + attr.type + "\">" +
                        tabs.get(depth + 1) + "<act:Configuration oid=\"" + attr.oid + "\" xsi:type=\"TYPE_mobileMonitoredAttributeConfiguration\"/>" +
                        tabs.get(depth) + "</act:monitoredAttribute>";
            }
        };
        new XmlProjector<ModelSingleMobileLiteral>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelSingleMobileLiteral literal) {
                // The registry is followed from literal to entity to rule, one indentation level
                // per step.
                return tabs.get(depth) + "<act:Literal act:cartridge=\"mobile\">" +
                        projectors.get(literal.entity.getClass()).get(model, depth + 1, literal.entity) +
                        tabs.get(depth) + "</act:Literal>";
            }
        };
        new XmlProjector<MobileSdkCallEntity>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, MobileSdkCallEntity mobile) {
                return tabs.get(depth) + "<mobile:SdkCall>" +
                        projectors.get(mobile.rule.getClass()).get(model, depth + 1, mobile.rule) +
                        tabs.get(depth) + "</mobile:SdkCall>";
            }
        };
        new XmlProjector<ModelMatchRule>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelMatchRule rule) {
                String xml = tabs.get(depth) + "<mobile:Match key=\"" + rule.key + "\" value=\"" + rule.value +
                        "\" matchType=\"" + rule.matchType + "\" caseSensitive=\"" + rule.caseSensitive + "\"";
                // Dictionary id and idType are written only when the rule has a relation type
                // other than none.
                if (rule.getDictionaryRelationType() != DictionaryRelationType.none) {
                    xml += " id=\"" + rule.getDictionaryKeyName() + "\" idType=\"" + rule.getDictionaryRelationType() + "\"";
                }
                if (StringUtils.isNotEmpty(rule.getIdFormat())) {
                    // Double quotes are written as &quot; so the format stays inside its attribute
                    // value.
                    xml += " idFormat=\"" + rule.getIdFormat().replace("\"", "&quot;") + "\"";
                }
                return xml + "/>";
            }
        };
        new XmlProjector<ModelDictionaryCompareRule>() {
            @Override
            protected String safeGet(ActivityModel model, int depth, ModelDictionaryCompareRule rule) {
                // One self-closing element pairs the event key with the dictionary key name.
                return tabs.get(depth) + "<mobile:DictionaryMatch key=\"" + rule.eventKey + "\" id=\"" + rule.getDictionaryKeyName() + "\"/>";
            }
        };
    }

    /**
     * Binds each concrete projector to the shared registry, so creating one is enough to register
     * it.
     */
    private static abstract class XmlProjector<IN> extends ClassProjector<IN, String> {
        protected XmlProjector() {
            super(XmlActivityProjector.projectors);
        }
    }

    private static class XmlGroupingProjector<IN extends Grouping> extends GroupingProjector<IN, String> {
        private final String literalType;
        private final String type;

        private XmlGroupingProjector(Class<IN> inputClass, String literalType, String type) {
            super(inputClass, XmlActivityProjector.projectors);
            this.literalType = literalType;
            this.type = type;
        }

        @Override
        protected String groupAll(IN grouping, List<String> children, int depth) {
            String tag = grouping.isLiteral() ? literalType : type;
            String xml = tabs.get(depth) + "<act:" + tag + ">";
            for (String child : children) {
                xml += child;
            }
            return xml + tabs.get(depth) + "</act:" + tag + ">";
        }
    }
}
