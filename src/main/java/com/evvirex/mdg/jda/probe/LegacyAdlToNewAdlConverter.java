/*
 * Rewrites a legacy activity XML document into the newer form. The constructor parses the input
 * with external entities resolved to empty content, takes the first element under the document
 * element as the activity, and creates detached act:States and act:Transitions elements; if
 * anything fails, all four fields are null and the error is logged. convert() removes the old
 * States, Transitions and Measurements children and builds a state machine chosen by the
 * mobile:ActivityIdentifier value. It then appends States, Transitions and the saved Measurements,
 * drops the identifier and serializes the whole document as indented XML. The state, transition
 * and matchRule helpers create every element through addChild, so all of them belong to the one
 * parsed Document.
 */
package com.evvirex.mdg.jda.probe;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LegacyAdlToNewAdlConverter {
    private final static Logger logger = DA.logger;
    private static final String DEVICE_METRIC = "DeviceMetric:";
    private final Document root;
    /**
     * First element child of the document element; every lookup and removal by child name works
     * only on its direct children.
     */
    private final Element activity;
    private final Element states;
    private final Element transitions;
    /**
     * Set by convert before any state or transition is built; transition reads it as the value of
     * every APP_EVENT_NAME match.
     */
    private String activityIdentifier;

    public LegacyAdlToNewAdlConverter(String oldAdl) {
        Document root;
        Element activity;
        Element states;
        Element transitions;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            // External entities resolve to empty content
            EntityResolver resolver = new EntityResolver(){
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new StringReader(""));
                }
            };

            documentBuilder.setEntityResolver(resolver);

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(oldAdl));
            root = documentBuilder.parse(is);

            // activity is null when the document element has no element child.
            activity = firstChild(root.getDocumentElement());
            states = root.createElement("act:States");
            transitions = root.createElement("act:Transitions");

        } catch (Exception e) {
            // With these fields null, namedChild finds nothing, so convert logs a skip and returns
            // null instead of building anything.
            root = null;
            activity = null;
            states = null;
            transitions = null;
            logger.error("Cannot convert legacy activity to new: " + oldAdl, e);
            e.printStackTrace();
        }

        this.root = root;
        this.activity = activity;
        this.states = states;
        this.transitions = transitions;

    }

    /**
     * Returns null when the activity has no identifier child. Because the identifier is removed at
     * the end, a second call on the same instance also returns null.
     */
    public String convert() throws DaConfigurationException, IOException {
        Element activityIdentifierElement = namedChild("mobile:ActivityIdentifier");

        if(activityIdentifierElement == null) {
            logger.info("Skipping file");
            System.out.println(" * Skipping file");
            return null;
        }


        // Existing States and Transitions are dropped so the generated ones appear once.
        // Measurements is detached and re-appended after them, leaving the order States,
        // Transitions, Measurements at the end of the activity. Only the first child of each name
        // is removed, matched case-insensitively.
        removeChild("act:States");
        removeChild("act:Transitions");
        Element measurements = removeChild("act:Measurements");

        activityIdentifier = activityIdentifierElement.getAttribute("value");
        // The prefix test is case-sensitive. For example, "DeviceMetric:battery" becomes "battery"
        // and gets the two-state machine, while "Checkout" keeps its full value and gets the
        // five-state machine.
        if (activityIdentifier.startsWith(DEVICE_METRIC)) {
            activityIdentifier = activityIdentifier.substring(DEVICE_METRIC.length());
            createDeviceMetricStatesAndTransitions();
        } else {
            createTwoPhaseStatesAndTransitions();
        }

        activity.appendChild(states);
        activity.appendChild(transitions);
        if (measurements != null) {
            activity.appendChild(measurements);
        }

        removeChild("mobile:ActivityIdentifier");

        return formatnewAdl();
    }

    private String formatnewAdl() throws IOException {
        // Uses 4-space indentation and a 650-character line width so that long elements mostly
        // stay on one line.
        OutputFormat format = new OutputFormat(root);
        format.setLineWidth(650);
        format.setIndenting(true);
        format.setIndent(4);
        Writer out = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(out, format);
        serializer.serialize(root);

        return out.toString();
    }

    /**
     * Two states and one transition from initial to match. With an empty key and value, the
     * transition matches only on the event name.
     */
    private void createDeviceMetricStatesAndTransitions() {
        state(states, "initial", "start", "");
        state(states, "match", "endmatch", "");
        transition(transitions, "t1", "initial", "match", "", "");
    }


    /**
     * Start and End phases move through middle into match, both carrying measure "application".
     * Cancelled and Error event types leave middle for cancel or error, and entering error runs a
     * sys-cartridge action that sets isAvailable to false.
     */
    private void createTwoPhaseStatesAndTransitions() {
        state(states, "initial", "start", "");
        state(states, "middle", "", "application");
        state(states, "match", "endmatch", "application");
        state(states, "cancel", "endnomatch", "");
        Element error = state(states, "error", "endmatch", "");
        Element action = addChild(error, "act:Action");
        action.setAttribute("act:cartridge", "sys");
        Element setValue = addChild(action, "act:setValue");
        setValue.setAttribute("name", "isAvailable");
        setValue.setAttribute("value", "false");

        transition(transitions, "t-start", "initial", "middle", "SDK_EVENT_PHASE", "Start");
        transition(transitions, "t-end", "middle", "match", "SDK_EVENT_PHASE", "End");
        transition(transitions, "t-cancel", "middle", "cancel", "SDK_EVENT_TYPE", "Cancelled");
        transition(transitions, "t-error", "middle", "error", "SDK_EVENT_TYPE", "Error");
    }

    /**
     * An empty type or measureType leaves that attribute off; for example, "middle" gets only id
     * and measure.
     */
    private Element state(Element states, String id, String type, String measureType) {
        Element state = addChild(states, "act:State");
        state.setAttribute("id", id);
        if (!type.isEmpty()) {
            state.setAttribute("type", type);
        }

        if (!measureType.isEmpty()) {
            state.setAttribute("measure", measureType);
        }
        return state;
    }

    private Element addChild(Element parent, String name) {
        Element child = root.createElement(name);
        parent.appendChild(child);
        return child;
    }

    /**
     * When both key and value are non-empty, SdkCall holds an act:AND of the event-name match and
     * the key/value match. For example, t-start requires APP_EVENT_NAME equal to the identifier
     * and SDK_EVENT_PHASE equal to Start. Otherwise SdkCall holds only the event-name match.
     */
    private void transition(Element transitions, String id, String fromState, String toState, String key, String value) {
        Element transition = addChild(transitions, "act:Transition");
        transition.setAttribute("id", id);
        transition.setAttribute("from", fromState);
        transition.setAttribute("to", toState);
        Element literal = addChild(transition, "act:Literal");
        literal.setAttribute("act:cartridge", "mobile");
        Element sdkCall = addChild(literal, "mobile:SdkCall");

        if (!key.isEmpty() && !value.isEmpty()) {
            Element and = addChild(sdkCall, "act:AND");
            matchRule(and, "APP_EVENT_NAME", activityIdentifier);
            matchRule(and, key, value);
        } else {
            matchRule(sdkCall, "APP_EVENT_NAME", activityIdentifier);
        }
    }

    private void matchRule(Element parent, String key, String value) {
        Element matchElement = addChild(parent, "mobile:Match");
        matchElement.setAttribute("matchType", "exact");
        matchElement.setAttribute("key", key);
        matchElement.setAttribute("value", value);
    }

    /**
     * Returns the removed element, or null when there is no such direct child.
     */
    private Element removeChild(String name) {
        Element child = namedChild(name);
        if (child != null) {
            activity.removeChild(child);
        }
        return child;
    }

    /**
     * Skips text and whitespace nodes and returns the first element, or null if there is none.
     */
    private Element firstChild(Element parent) {
        NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;

    }

    /**
     * Compares the full node name, prefix included, ignoring case, so "act:states" also finds
     * act:States. Returns null when activity is null.
     */
    private Element namedChild(String name) {
        if (activity != null) {
            NodeList childNodes = activity.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node instanceof Element) {
                    Element child = (Element) node;
                    String nodeName = child.getNodeName();
                    if (name.equalsIgnoreCase(nodeName)) {
                        return child;
                    }
                }
            }
        }

        return null;

    }



}
