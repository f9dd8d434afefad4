/*
 * Turns an ADL activity XML document into lines of Groovy DSL, or passes through text that already
 * starts with package. The constructor parses the XML and finds the Activity element under the
 * document root. It then walks the timeout, package names, states, transitions, measurements and
 * static attributes in that order, and each step appends tab-indented lines to one shared
 * StringBuilder through code(). Transitions are rendered by a recursive descent that moves from
 * literal groupings to entities to rules, nesting anyOf, allOf and never calls one tab deeper per
 * level. All work happens in the constructor, so getGroovy only returns the finished text; bad
 * input ends in a configuration exception or, for some enum and regex checks, an unchecked
 * exception.
 */
package com.evvirex.mdg.jda.factories;

import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;
import com.evvirex.wellknownplaces.DeviceType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Convert ADL format to Groovy
 *
 */
public class AdlToGroovyTransformer
{
	/**
	 * Uses the configuration logger of DA, so transformation traces appear alongside other
	 * configuration logging.
	 */
	private static final Logger logger = DA.cfgLogger;
	
	/**
	 * Accumulates the output; the constructor fills it completely and getGroovy only reads it
	 * afterward.
	 */
	private final StringBuilder groovy;
	
	/**
	 * Convert the given XML string to groovy format
	 * 
	 * @param adl The ADL XML, or groovy code starting with "package" which is kept as is
	 * @throws DaConfigurationException
	 */
	public AdlToGroovyTransformer(final String adl) throws DaConfigurationException
	{
		groovy = new StringBuilder();
		
		logger.debug("Transforming ADL to groovy: {}", adl);
		
		// Text that begins with package after trimming leading blanks is taken as finished Groovy
		// and appended untrimmed, without the tab prefix that code() adds, and no XML parsing
		// happens.
		if (adl.trim().startsWith("package"))
		{
			groovy.append(adl);
			return;
		}

		// Parse the activity XML
		
		Element root = parseActivityXml(adl);
		
		// Output order is timeout, package names, versions, device type, states, transitions,
		// then measurements. Static attributes are only checked.
		code("timeout " + activityTimeout.intAttribute(root));
		
		// Package names come from PackageName children of the Activity plus those one level down
		// inside OR groups; the same element list feeds the version and device type lookups below.
		List<Element> packageNamesElements = collectPackageNames(root);
		// The result is a set, so two PackageName elements with the same value give one
		// packageName line, and lines come out in sorted order.
		SortedSet<String> packageNames = packageNameAttrName.collectAttributes(packageNamesElements);
		if (packageNames.isEmpty())
		{
			// Without any package name the activity is rejected before any state or transition is
			// written.
			throw new DaConfigurationAdlException("Cannot find package name", root);
		}
		for (String packageName : packageNames)
		{
			// escape protects the single quotes that delimit the Groovy string, e.g. a value it's
			// is written as packageName 'it\'s'.
			code("packageName '" + escape(packageName) + "'");
		}

		SortedSet<String> versions = getRestrictVersions(packageNamesElements);
		if (!versions.isEmpty())
		{
			// Joining with ', ' inside outer quotes yields a quoted list, e.g. versions {1.0, 2.0}
			// become restrictVersions '1.0', '2.0'; the values were already escaped when
			// collected.
			String versionsStr = StringUtils.join(versions, "', '");
			code("restrictVersions '" + versionsStr + "'");
		}

		// Null means no device type restriction, so no line is written.
		DeviceType deviceType = getRestrictDeviceType(packageNamesElements);
		if (deviceType != null)
		{
			code("restrictDeviceType " + deviceType);
		}
		
		// Each section is optional: these helpers return at once when their section element comes
		// back null.
		states(states.namedChild(root));
		
		transitions(transitions.namedChild(root));

		measurements(measurements.namedChild(root));

		// Static attributes add no output lines; they are only validated and logged.
		staticAttributes(staticAttributes.namedChild(root));
		
		logger.debug("Transformed ADL {} to groovy: {}", adl, groovy);
	}

	/**
	 * Gathers PackageName elements in document order, direct children of the Activity first, then
	 * those inside each OR child; deeper nesting is not searched.
	 */
	private List<Element> collectPackageNames(Element actActivity)
	{
		List<Element> list = new ArrayList<Element>();
		
		for (Element e : packageName.namedChildren(actActivity))
		{
			list.add(e);
		}
		for (Element or : Grouping.OR_PACKAGE_NAME.namedChildren(actActivity))
		{
			for (Element e : packageName.namedChildren(or))
			{
				list.add(e);
			}
		}
		
		return list;
	}

	/**
	 * Each version attribute holds a comma-separated list; e.g. 1.0,,2.0 yields 1.0 and 2.0
	 * because empty pieces are skipped. The TreeSet merges repeats across elements and sorts as
	 * strings, so 10.0 comes before 9.0.
	 */
	private SortedSet<String> getRestrictVersions(List<Element> packageNamesElements)
	{
		SortedSet<String> versions = new TreeSet<String>();
		
		for (String value : packageNameCsvVersions.collectAttributes(packageNamesElements))
		{
			for (String s : value.split(","))
			{
				if (StringUtils.isNotEmpty(s))
				{
					// Escaping happens before insertion, so the sort order is that of the escaped
					// strings.
					versions.add(escape(s));
				}
			}
		}
		
		return versions;
	}

	/**
	 * Returns the one device type set on the PackageName elements, or null when none is set or the
	 * value is empty.
	 */
	private DeviceType getRestrictDeviceType(List<Element> packageNamesElements)
	{
		SortedSet<String> values = packageNameDeviceType.collectAttributes(packageNamesElements);
		
		if (values.isEmpty())
		{
			return null;
		}
		
		// Because the values form a set, the same type repeated on several elements passes; only
		// two distinct values fail.
		if (values.size() > 1)
		{
			throw new IllegalArgumentException("Device type can only be set once");
		}
		
		String value = values.iterator().next();
		if (StringUtils.isEmpty(value))
		{
			return null;
		}
		
		try
		{
			// valueOf matches the enum constant name exactly, case included; any failure becomes
			// an IllegalArgumentException naming the value.
			return DeviceType.valueOf(value);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Illegal device type " + value);
		}
	}

	/**
	 * Only State children are handled; other children of States are skipped.
	 */
	private void states(Element element) throws DaConfigurationException
	{
		if (element == null)
		{
			return;
		}
		for (Element child : XmlString.children(element))
		{
			if (state.is(child))
			{
				state(child);
			}
		}
	}

	/**
	 * Emits one state line and, when the State has a Literal child, also a self transition from
	 * and to this state.
	 */
	private void state(Element element) throws DaConfigurationAdlException
	{
		String stateActions = "";
		
		String id = stateAttrId.attributeThatMustExist(element);
		String stateTypeStr = stateAttrType.getAttribute(element);
		String measureTypeStr = stateAttrMeasureType.getAttribute(element);
		
		logger.debug("State: id=[{}], stateTypeStr=[{}], measureTypeStr=[{}]", id, stateTypeStr, measureTypeStr);
		
		String type = getStateType(stateTypeStr);
		
		for (Element child : XmlString.children(element))
		{
			// Action children are recognised by tag name, with or without the act: prefix and in
			// any case; each holds exactly one action element, and their Groovy fragments are
			// chained in document order.
			if ("act:Action".equalsIgnoreCase(child.getTagName()) || "Action".equalsIgnoreCase(child.getTagName()))
			{
				stateActions += getStateAction(XmlString.singleChild(child));
			}
		}

		code(getStateName(stateActions, id, measureTypeStr, type));

		// The self transition gets id SelfState--<id>; e.g. state s1 with a mobile-cartridge
		// Literal gives event('SelfState--s1', 's1', 's1', ...).
		Element e = literal.namedChild(element);
		if (e != null)
		{
			code(transition(e, "SelfState--" + id, id, id));
		}
	}

	/**
	 * Without actions the Groovy command syntax is used, otherwise parentheses so actions can be
	 * chained: start state s1 gives startState 's1', or startState('s1').defineTimer('t1', 30)
	 * with one timer. Plain states also pass a boolean that is true only when measure is
	 * application, e.g. state 's2', true.
	 */
	private String getStateName(String stateActions, String id, String measureTypeStr, String type) {
		String before = " ";
		if (!stateActions.isEmpty())
		{
			before = "(";
			stateActions = ")" + stateActions;
		}
		
		id = escape(id);
		
		switch (type)
		{
			case "startState": 
				return "startState" + before + "'" + id + "'" + stateActions;
			case "matchState":
				return "matchState" + before + "'" + id + "'" + stateActions;
			case "noMatchState":
				return "noMatchState" + before + "'" + id + "'" + stateActions;
			default:
				{
					boolean measure = "application".equalsIgnoreCase(measureTypeStr);
					return "state" + before + "'" + id + "', " + measure + stateActions;
				}
		}
	}

	/**
	 * Turns one state action into a call fragment beginning with a dot, to be chained onto the
	 * state call.
	 */
	private String getStateAction(Element action) throws DaConfigurationAdlException
	{
		if (Timer.TIMER.is(action))
		{
			String timerId = Timer.ATTR_ID.attributeThatMustExist(action);
			String type = Timer.ATTR_ID_TYPE.attributeThatMustExist(action);
			int duration = Timer.ATTR_DURATION.intAttribute(action);
			
			// Timer idtype define or redefine, in any case, picks defineTimer or redefineTimer;
			// e.g. id t1 with duration 30 gives .defineTimer('t1', 30).
			if ("define".equalsIgnoreCase(type))
			{
				type = "defineTimer";
			}
			else if ("redefine".equalsIgnoreCase(type))
			{
				type = "redefineTimer";
			}
			else
			{
				throw new DaConfigurationAdlException("Unknown timer type " + type, action);
			}
			
			return "." + type + "('" + escape(timerId) + "', " + duration + ")";
		}
		else if (Timer.SET_VALUE.is(action))
		{
			String name = Timer.ATTR_NAME.attributeThatMustExist(action);
			// Only the isAvailable name is accepted; its value becomes a boolean that is true only
			// for the text true in any case.
			if (!"isAvailable".equalsIgnoreCase(name))
			{
				throw new DaConfigurationAdlException("Unknown name", action);
			}
			
			boolean value = Boolean.valueOf(Timer.ATTR_VALUE.attributeThatMustExist(action).toLowerCase());
			return ".setAvailable(" + value + ")";
		}
		
		throw new DaConfigurationAdlException("Unknown action " + action.getTagName(), action);
	}
	
	/**
	 * Maps the ADL state type, in any case, to a Groovy state call; several end synonyms share
	 * matchState or noMatchState, and null or unknown types become a plain state.
	 */
	private static String getStateType(String str) {
		if (str != null)
		{
			switch (str.toLowerCase())
			{
				case "start": return "startState";
				case "endsuccess": return "matchState";
				case "endmatch": return "matchState";
				case "match": return "matchState";
				case "endfail": return "noMatchState";
				case "endnomatch": return "noMatchState";
				case "nomatch": return "noMatchState";
			}
		}
		
		return "state";
	}

	/**
	 * Only Transition children are handled; other children are skipped.
	 */
	private void transitions(Element element) throws DaConfigurationException
	{
		if (element == null)
		{
			return;
		}
		for (Element child : XmlString.children(element))
		{
			if (transition.is(child))
			{
				transition(child);
			}
		}
	}

	/**
	 * Each Transition needs id, from and to attributes and exactly one child, which decides the
	 * kind of transition.
	 */
	private void transition(Element element) throws DaConfigurationException
	{
		String id = transitionAttrId.attributeThatMustExist(element);
		String fromStateName = transitionAttrFromState.attributeThatMustExist(element);
		String toStateName = transitionAttrToState.attributeThatMustExist(element);
		
		Element childElement = XmlString.singleChild(element);
		code(transition(childElement, id, fromStateName, toStateName));
	}

	/**
	 * ANY or EACH groups and mobile-cartridge Literals become an event call, while a sys-cartridge
	 * Literal wrapping a timer becomes a timer call; any other shape, including another cartridge
	 * value, reaches the exception at the end.
	 */
	private String transition(Element element, String id, String fromStateName, String toStateName) throws DaConfigurationAdlException
	{
		// The three names are escaped once here, so the helpers below insert them as given.
		id = escape(id);
		fromStateName = escape(fromStateName);
		toStateName = escape(toStateName);
		
		if (Grouping.ANY_LITERAL.is(element) || Grouping.EACH_LITERAL.is(element))
		{
			return literal(element, id, fromStateName, toStateName);
		}
		
		if (literal.is(element))
		{
			switch (literalCartridge.attributeThatMustExist(element))
			{
				case "mobile":
					return literal(element, id, fromStateName, toStateName);
					
				case "sys":
					// The element is replaced by the Literal's only child, so a failure below
					// reports that child rather than the Literal.
					element = XmlString.singleChild(element);
					if (Timer.TIMER.is(element))
					{
						// E.g. id t, from a, to b and timer id x give timer 't', 'a', 'b', 'x'.
						return "timer '" + id + "', '" + fromStateName + "', '" + toStateName + "', '" + escape(Timer.ATTR_ID.attributeThatMustExist(element)) + "'";
					}
			}
		}
		
		throw new DaConfigurationAdlException("Unknown transition element", element);
	}

	/**
	 * The condition tree starts on a new line with two tabs, because getTransitionElement adds one
	 * tab to the one passed here.
	 */
	private String literal(Element element, String id, String fromStateName, String toStateName) throws DaConfigurationAdlException
	{
		return "event('" + id + "', '" + fromStateName + "', '" + toStateName + "',\n" + getTransitionElement("\t", element, TransitionElementType.Literal) + ")";
	}

	/**
	 * Renders one node of the condition tree one tab deeper than its caller. At the Literal level
	 * ANY and EACH give anyOf and allOf, and a Literal wraps its single child, read as an entity,
	 * in cartridges.mobile.literal; a node matching none of these drops through to the entity
	 * checks after the switch.
	 */
	private String getTransitionElement(String indent, Element element, TransitionElementType elementType) throws DaConfigurationAdlException
	{
		indent += "\t";
		
		switch (elementType)
		{
			case Literal:
				if (Grouping.ANY_LITERAL.is(element))
				{
					return indent + "anyOf(\n" + getTransitionElements(indent, element, elementType) + ")";
				}
				if (Grouping.EACH_LITERAL.is(element))
				{
					return indent + "allOf(\n" + getTransitionElements(indent, element, elementType) + ")";
				}
				if (literal.is(element))
				{
					return indent + "cartridges.mobile.literal(\n" + getTransitionElement(indent, XmlString.singleChild(element), TransitionElementType.Entity) + ")";
				}
				break;
				
			case Entity:
				break;
				
			case Rule:
				// The tab just added is removed because getRule adds its own, so a rule still sits
				// one tab deeper than its parent.
				return getRule(indent.substring(1), element);
				
			default: throw new DaConfigurationAdlException("Unknown element type " + elementType, element);
		}
		
		// OR_ENTITY and OR_RULE compile the same act:OR name, as do the AND pair, so the element
		// type passed in, not the tag, decides which branch handles them.
		if (Grouping.OR_ENTITY.is(element))
		{
			return indent + "anyOf(\n" + getTransitionElements(indent, element, elementType) + ")";
		}
		if (Grouping.AND_ENTITY.is(element))
		{
			return indent + "allOf(\n" + getTransitionElements(indent, element, elementType) + ")";
		}
		// An SdkCall wraps its single child, which is read again at entity level.
		if (Mobile.SDK_CALL.is(element))
		{
			return indent + "cartridges.mobile.sdk(\n" + getTransitionElement(indent, XmlString.singleChild(element), TransitionElementType.Entity) + ")";
		}
		
		// Rule
		return getRule(indent.substring(1), element);
	}

	/**
	 * Renders every child at the same type and indent and joins them with a comma and newline, so
	 * they form the argument list of the enclosing anyOf or allOf; an element with no children
	 * gives an empty list.
	 */
	private String getTransitionElements(String indent, Element parent, TransitionElementType elementType) throws DaConfigurationAdlException
	{
		List<String> children = new ArrayList<String>();
		
		for (Element child : XmlString.children(parent))
		{
			children.add(getTransitionElement(indent, child, elementType));
		}
		
		return StringUtils.join(children, ",\n");
	}

	/**
	 * OR and AND give anyOf and allOf of rules, NOT gives never around its single child, and Match
	 * and DictionaryMatch give cartridges.mobile calls with escaped key and value.
	 */
	private String getRule(String indent, Element element) throws DaConfigurationAdlException
	{
		indent += "\t";
		
		if (Grouping.OR_RULE.is(element))
		{
			return indent + "anyOf(\n" + getTransitionElements(indent, element, TransitionElementType.Rule) + ")";
		}
		if (Grouping.AND_RULE.is(element))
		{
			return indent + "allOf(\n" + getTransitionElements(indent, element, TransitionElementType.Rule) + ")";
		}
		if (RuleNames.NOT.is(element))
		{
			return indent + "never(\n" + getTransitionElement(indent, XmlString.singleChild(element), TransitionElementType.Rule) + ")";
		}
		if (RuleNames.MATCH.is(element))
		{
			String key = RuleAttributes.ATTR_KEY.attributeThatMustExist(element);
			String value = RuleAttributes.ATTR_VALUE.attributeThatMustExist(element);
			String matchTypeStr = RuleAttributes.ATTR_MATCH_TYPE.getAttribute(element);
			RuleMatchType matchType = parseRuleMatchType(element, matchTypeStr);

			String caseSensitive = RuleAttributes.ATTR_CASE_SENSITIVE.getAttribute(element);
			// The suffix is added only when caseSensitive is present and not true; e.g. regex with
			// caseSensitive false gives cartridges.mobile.regexCaseInsensitive('k', 'v'), while an
			// absent attribute gives regex('k', 'v').
			String caseInsensitiveSuffix = (StringUtils.isNotEmpty(caseSensitive) && !Boolean.valueOf(caseSensitive))
					? "CaseInsensitive"
					: "";

			// The RuleMatchType constant name is written straight into the Groovy method name, so
			// renaming a constant changes the generated code.
			return indent + "cartridges.mobile." + matchType + caseInsensitiveSuffix + "('" + escape(key) + "', '"
					+ escape(value) + "'" + getDictionaryAction(element) + ")";
		}

		if (RuleNames.DICTIONARY_MATCH.is(element))
		{
			String eventKey = RuleAttributes.ATTR_KEY.attributeThatMustExist(element);
			String dictionaryKey = RuleAttributes.ATTR_ID.attributeThatMustExist(element);
			// E.g. key k and id d give cartridges.mobile.dictionaryMatch('k', 'd').
			return indent + "cartridges.mobile.dictionaryMatch('" + escape(eventKey) + "', '" + escape(dictionaryKey)
					+ "')";
		}

		throw new DaConfigurationAdlException("Unknown element type " + TransitionElementType.Rule, element);
	}

	/**
	 * Returns an optional chained dictionary call: empty when id and idType are both empty, an
	 * error when only one is set. The fragment starts with ) to close the match call and leaves
	 * its own call open for the caller's final ); e.g. exact k=v with id d1, idType define and
	 * idFormat f gives cartridges.mobile.exact('k', 'v').define('d1', 'f').
	 */
	private String getDictionaryAction(Element element) throws DaConfigurationAdlException {
		String id = RuleAttributes.ATTR_ID.getAttribute(element);
		String idType = RuleAttributes.ATTR_ID_TYPE.getAttribute(element);
		String idFormat = RuleAttributes.ATTR_ID_FORMAT.getAttribute(element);
		
		if (StringUtils.isEmpty(id))
		{
			if (StringUtils.isEmpty(idType))
			{
				return "";
			}
			throw new DaConfigurationAdlException("attribute id is empty while idType contains " + idType, element);
		}
		if (StringUtils.isNotEmpty(idType))
		{
			return ")." + getDictionaryActionName(element, idType) + "('" + escape(id) + "'" + (StringUtils.isNotEmpty(idFormat) ? ", '" + escape(idFormat) + "'" : "");
		}
		throw new DaConfigurationAdlException("attribute idType is empty while id contains " + id, element);
	}

	/**
	 * referenceORdefine, in any case, becomes referenceOrDefine; the other three accepted values
	 * map to their lowercase names.
	 */
	private String getDictionaryActionName(Element element, String idType) throws DaConfigurationAdlException {
		if ("define".equalsIgnoreCase(idType))
		{
			return "define";
		}
		if ("referenceORdefine".equalsIgnoreCase(idType))
		{
			return "referenceOrDefine";
		}
		if ("redefine".equalsIgnoreCase(idType))
		{
			return "redefine";
		}
		if ("reference".equalsIgnoreCase(idType))
		{
			return "reference";
		}
		throw new DaConfigurationAdlException("Unknown idType " + idType, element);
	}

	/**
	 * Only contextual and monitored attributes are read; any other child is skipped without error.
	 */
	private void measurements(Element element) throws DaConfigurationException
	{
		if (element == null)
		{
			return;
		}
		for (Element child : XmlString.children(element))
		{
			if (contextual.is(child))
			{
				contextual(child);
				continue;
			}

			if (monitored.is(child))
			{
				monitored(child);
				continue;
			}

		}
		
	}
	
	/**
	 * Each staticAttribute child is validated in turn; nothing is emitted for it.
	 */
	private void staticAttributes(Element element) throws DaConfigurationException
	{
		if (element == null)
		{
			return;
		}
		for (Element child : staticAttr.namedChildren(element))
		{
			staticAttribute(child);
		}
	}
	
	private void staticAttribute(Element element) throws DaConfigurationAdlException
	{
		String oid = escape(staticAttrOid.attributeThatMustExist(element));
		
		Element cfg = staticAttrCfg.namedChild(element);
		String capture = escape(staticAttrCfgCapture.attributeThatMustExist(cfg));

		Element convert = staticAttrConvert.namedChild(cfg);
		// A Convert element must carry a to attribute and its text must compile as a regular
		// expression; a bad pattern throws an unchecked PatternSyntaxException that is not
		// wrapped.
		if (convert != null)
		{
			staticAttrConvertTo.attributeThatMustExist(convert);
			//check convertPattern
			Pattern.compile(convert.getTextContent());
		}
		// The activity builder has no static attributes: they are checked, then left out.
		logger.warn("Ignoring static attribute {} (capture {}): activities have no static attributes", oid, capture);
	}

	/**
	 * The saType is written unquoted after Contextual., which is why it must be a Java identifier
	 * while the other values are escaped and quoted.
	 */
	private void contextual(Element element) throws DaConfigurationException
	{
		String type = contextualSaType.attributeThatMustExist(element);
		if (!isIdentifier(type))
		{
			throw new DaConfigurationAdlException("Illegal saType " + type, element);
		}
		String uiName = escape(contextualUiName.attributeThatMustExist(element));
		
		Element cfg = contextualCfg.namedChild(element);
		String capture = escape(contextualCfgCapture.attributeThatMustExist(cfg));

		Element convert = contextualConvert.namedChild(cfg);
		if (convert != null)
		{
			String convertPattern = convert.getTextContent();
			String convertTo = escape(contextualConvertTo.attributeThatMustExist(convert));
			//check convertPattern
			Pattern.compile(convertPattern);
			// E.g. saType X, uiName U, capture c, pattern a(b) and to t give out Contextual.X,
			// 'U', 'c', 'a(b)', 't'; without Convert the last two values are left out.
			code("out Contextual." + type + ", '" + uiName + "', '" + capture + "', '" + escape(convertPattern) + "', '" + convertTo + "'");
		}
		else
		{
			code("out Contextual." + type + ", '" + uiName + "', '" + capture + "'");
		}
	}
	
	/**
	 * Emits a line only when enabled is true in any case; a disabled entry is skipped before its
	 * type is even checked.
	 */
	private void monitored(Element element) throws DaConfigurationException
	{
		String enabled = monitoredEnabled.attributeThatMustExist(element);
		if (!"true".equalsIgnoreCase(enabled))
		{
			return;
		}
		
		// valueOf needs an exact constant name; an unknown maType throws an unchecked
		// IllegalArgumentException.
		AttributeTypes.Monitored type = AttributeTypes.Monitored.valueOf(monitoredType.attributeThatMustExist(element));

		Element cfg = monitoredCfg.namedChild(element);
		// Without a Configuration child oid stays null; with one, the oid attribute is required.
		String oid = cfg != null ? monitoredOid.attributeThatMustExist(cfg) : null;
		
		switch (type)
		{
			case ActivityResponse:
				// ActivityResponse and Availability have their own calls; an empty or missing oid
				// selects the form without an argument.
				if (StringUtils.isNotEmpty(oid))
				{
					code("outActivityResponse '" + escape(oid) + "'");
				}
				else
				{
					code("outActivityResponse()");
				}
				break;

			case Availability:
				if (StringUtils.isNotEmpty(oid))
				{
					code("outAvailability '" + escape(oid) + "'");
				}
				else
				{
					code("outAvailability()");
				}
				break;
				
			default:
				// Only a null oid falls back to the type name, e.g. out Monitored.X, 'X'; an empty
				// oid is written as ''.
				if (oid == null)
				{
					oid = type.toString();
				}
				code("out Monitored." + type + ", '" + escape(oid) + "'");
				break;
		}
	}
	
	/**
	 * Levels of the condition tree: Literal for the outer grouping, Entity for what a Literal or
	 * SdkCall wraps, Rule for match conditions and their groupings.
	 */
	private enum TransitionElementType
	{
		Literal, Entity, Rule
	}
	
	/**
	 * Get the groovy representation of the ADL
	 * 
	 * @return The groovy
	 */
	public String getGroovy()
	{
		return groovy.toString();
	}
	
	private void code(String line)
	{
		// Each generated line gets one leading tab and a trailing newline; multi-line transitions
		// keep their own inner tabs after the first line.
		groovy.append('\t').append(line).append('\n');
	}
	
	private static RuleMatchType parseRuleMatchType(Element element, String value) throws DaConfigurationAdlException
	{
		// A null value defaults to exact; valueOf is case-sensitive, so Regex or an empty string
		// fails and becomes a configuration error naming the value.
		if (value == null)
		{
			return RuleMatchType.exact;
		}
		try
		{
			return RuleMatchType.valueOf(value);
		}
		catch (Exception e)
		{
			throw new DaConfigurationAdlException("Unknown matchType value [" + value + "]", element);
		}
	}
	
	/**
	 * Match types
	 *
	 */
	private enum RuleMatchType
	{
		regex,
		substring,
		exact
	}
	
	/**
	 * The three OR names match the same act:OR tag and the two AND names the same act:AND tag; the
	 * tree level being parsed decides which one is tested.
	 */
	private interface Grouping
	{
		XmlString OR_PACKAGE_NAME = XmlString.compile("act","OR");
		XmlString EACH_LITERAL = XmlString.compile("act", "EACH");
		XmlString ANY_LITERAL = XmlString.compile("act", "ANY");
		XmlString AND_ENTITY = XmlString.compile("act", "AND");
		XmlString OR_ENTITY = XmlString.compile("act", "OR");
		XmlString AND_RULE = XmlString.compile("act", "AND");
		XmlString OR_RULE = XmlString.compile("act", "OR");
		
	}

	private interface Mobile
	{
		XmlString SDK_CALL = XmlString.compile("mobile", "SdkCall");
	}

	private interface RuleNames
	{
		XmlString MATCH = XmlString.compile("mobile", "Match");
		XmlString DICTIONARY_MATCH = XmlString.compile("mobile", "DictionaryMatch");
		
		XmlString NOT = XmlString.compile("act", "NOT");
	}
	
	private interface RuleAttributes
	{
		XmlString ATTR_KEY = XmlString.compile("act", "key");
		XmlString ATTR_VALUE = XmlString.compile("act", "value");
		XmlString ATTR_MATCH_TYPE = XmlString.compile("act", "matchType");
		XmlString ATTR_CASE_SENSITIVE = XmlString.compile("act", "caseSensitive");
		XmlString ATTR_ID = XmlString.compile("act", "id");
		XmlString ATTR_ID_TYPE = XmlString.compile("act", "idType");
		XmlString ATTR_ID_FORMAT = XmlString.compile("act", "idFormat");
	}

	/**
	 * Names for state actions and timer transitions; the timer element uses the sys prefix, the
	 * others the act prefix.
	 */
	private interface Timer
	{
		XmlString TIMER = XmlString.compile("sys", "timer");

		XmlString SET_VALUE = XmlString.compile("act", "setValue");
		XmlString ATTR_ID = XmlString.compile("act", "id");
		XmlString ATTR_ID_TYPE = XmlString.compile("act", "idtype");
		XmlString ATTR_DURATION = XmlString.compile("act", "duration");
		XmlString ATTR_NAME = XmlString.compile("act", "name");
		XmlString ATTR_VALUE = XmlString.compile("act", "value");
	}

	/*
	 * Escape value to write within a quoted groovy string (backslashes, double and single quotes are escaped)
	 */
	private static String escape(String value) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; e.g. a\b'c becomes a\\b\'c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}

	private static boolean isIdentifier(String value) {
		// True for a non-empty string whose first character can start a Java identifier and whose
		// others can continue one; e.g. Foo1 passes, while 1Foo and a-b fail.
		if (value == null || value.isEmpty() || !Character.isJavaIdentifierStart(value.charAt(0)))
		{
			return false;
		}
		for (int i = 1; i < value.length(); i++)
		{
			if (!Character.isJavaIdentifierPart(value.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Load ADL into a tree and return its Activity element.
	 * 
	 * @param xml The ADL XML
	 * @return The Activity element below the document root
	 * @throws DaConfigurationException
	 */
	private Element parseActivityXml(String xml) throws DaConfigurationException
	{
		try
		{
			// Namespace awareness is set on the factory before the builder is created, since a
			// builder keeps the settings the factory had when it was made.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);

			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			
			// External entities resolve to empty content
			EntityResolver resolver = new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
				{
					return new InputSource(new StringReader(""));
				}
			};
			// With this resolver the parser receives empty text for every external DTD or entity
			// instead of opening the referenced system id.
			documentBuilder.setEntityResolver(resolver);

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			
			Document document = documentBuilder.parse(is);
			Element root = document.getDocumentElement();

			// The Activity must be a child of the document element, not the document element
			// itself.
			Element e = activity.namedChild(root);
			if(e == null)
			{
				throw new DaConfigurationAdlException("Missing child node " + activity, root);
			}
			
			return e;
		}
		catch (DaConfigurationAdlException e)
		{
			// Configuration errors raised above are rethrown unchanged, so the generic handler
			// below does not wrap them again.
			throw e;
		}
		catch (Exception e)
		{
			// Every other failure, parse errors included, is wrapped with the whole input text in
			// the message.
			String msg = "Problem parsing XML root " + xml;
			throw new DaConfigurationException(msg, e);
		}
	}

	/**
	 * Names of elements and attributes read by the methods above; contextualCfg and monitoredCfg
	 * name the same act:Configuration element and differ only in where they are used.
	 */
	private static final XmlString activity = XmlString.compile("act", "Activity");
	private static final XmlString activityTimeout = XmlString.compile("timeout");
	
	 private static final XmlString packageName = XmlString.compile( "mobile", "PackageName" );
	 private static final XmlString packageNameAttrName = XmlString.compile( "value" ); 
	 private static final XmlString packageNameCsvVersions = XmlString.compile( "version" ); 
	 private static final XmlString packageNameDeviceType = XmlString.compile( "deviceType" ); 
	
	 private static final XmlString states = XmlString.compile( "act", "States" );
	 private static final XmlString state = XmlString.compile( "act", "State" );
	 private static final XmlString stateAttrId = XmlString.compile( "id" );
	 private static final XmlString stateAttrMeasureType = XmlString.compile( "measure" );
	 private static final XmlString stateAttrType = XmlString.compile( "type" );
	 
	 private static final XmlString transitions = XmlString.compile( "act", "Transitions" );
	 private static final XmlString transition = XmlString.compile( "act", "Transition" );
	 private static final XmlString transitionAttrId = XmlString.compile( "id" );
	 private static final XmlString transitionAttrFromState = XmlString.compile( "from" );
	 private static final XmlString transitionAttrToState = XmlString.compile( "to" );
	 private static final XmlString literal = XmlString.compile( "act", "Literal" );
	 private static final XmlString literalCartridge = XmlString.compile( "act", "cartridge" );
	 
	 private static final XmlString measurements = XmlString.compile( "act", "Measurements" );
	 private static final XmlString contextual = XmlString.compile( "act", "contextualAttribute" );
	 private static final XmlString contextualSaType = XmlString.compile( "act", "saType" );
	 private static final XmlString contextualUiName = XmlString.compile( "act", "uiName" );
	 private static final XmlString contextualCfg = XmlString.compile( "act", "Configuration" );
	 private static final XmlString contextualCfgCapture = XmlString.compile( "act", "capture" );
	 private static final XmlString contextualConvert = XmlString.compile( "act", "Convert" );
	 private static final XmlString contextualConvertTo = XmlString.compile( "to" );

	 private static final XmlString monitored = XmlString.compile( "act", "monitoredAttribute" );
	 private static final XmlString monitoredEnabled = XmlString.compile( "act", "enabled" );
	 private static final XmlString monitoredType = XmlString.compile( "act", "maType" );
	 private static final XmlString monitoredCfg = XmlString.compile( "act", "Configuration" );
	 private static final XmlString monitoredOid = XmlString.compile( "act", "oid" );

	 private static final XmlString staticAttributes = XmlString.compile( "mobile", "StaticAttributes" );
	 private static final XmlString staticAttr = XmlString.compile( "mobile", "staticAttribute" );
	 private static final XmlString staticAttrOid = XmlString.compile( "oid" );
	 private static final XmlString staticAttrCfg = XmlString.compile( "mobile", "Configuration" );
	 private static final XmlString staticAttrCfgCapture = XmlString.compile( "mobile", "capture" );
	 private static final XmlString staticAttrConvert = XmlString.compile( "mobile", "Convert" );
	 private static final XmlString staticAttrConvertTo = XmlString.compile( "to" );
}
