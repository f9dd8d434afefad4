/*
 * Translates an HTTP monitor configuration into DOM elements: a rule tree of AND/OR conditions
 * over port ranges, IP ranges and a URL regex, and several HandlerConfiguration elements chosen by
 * handler name. Most builders read the HTTPMonitorConfiguration held in the monitor, create
 * children through NodeFactory and attach them with XmlConnector. Port lists pass through
 * buildPortRagesNode, which fills in the full port range when none are given and drops invalid
 * ranges. The URL regex comes from createUrlRegex, built from the secure and unsecure flags, the
 * hostname suffixes and the path prefixes. The content-type translation table comes from
 * repository quantization data instead.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfiguration.HTTPMonitorConfiguration;
import com.evvirex.common.agent.configuration.AgentConfiguration.IPAddressRange;
import com.evvirex.common.agent.configuration.AgentConfiguration.Monitor;
import com.evvirex.common.agent.configuration.AgentConfiguration.PortRange;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This builder generates and connects all nodes relating the HTTP configuration.
 */
public class HttpBuilder extends GeneralSpecificBuilder {

	/**
	 * Holds the values a handler configuration is built from: ranges taken over from the monitor
	 * configuration, a content-type regex and a URL regex. The constructor sets every field to an
	 * empty value rather than null.
	 */
	public static class HTTPLiteral {
		public static final long serialVersionUID = 1L;

		public String contentType;
		public AgentConfiguration.IPAddressRange[] ipAddressRanges;
		public PortRange[] portRanges;
		public String url;

		public HTTPLiteral() {
			contentType = "";
			ipAddressRanges = new AgentConfiguration.IPAddressRange[0];
			portRanges = new AgentConfiguration.PortRange[0];
			url = "";
		}
	}

	private static Logger LOG = LoggerFactory.getLogger(HttpBuilder.class);
	/**
	 * Added as one more hostname alternative in the URL regex, so the pattern also accepts this
	 * literal host text.
	 */
	private static final String UNKNOWN_HOST = "UNKNOWN_HOST";

	/**
	 * Builds the rule for the HTTP start activity: an AND root whose children are an OR of port
	 * ranges, an OR of IP ranges and a url regex, each added only when its input is present. With
	 * no ports, no IP ranges and a null regex, the AND element is returned without children. A
	 * ParserConfigurationException from node creation is rethrown as ParserException.
	 */
	@Override
	public Element buildActivitiesCommonRule(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {
		try {
		HTTPMonitorConfiguration httpDomainConfiguration = (HTTPMonitorConfiguration) monitor.monitorConfiguration;
		Element ruleElement = null;

		// build nodes for rule on HTTP start activity
		//--------------------------------------------

		//AND Node, root of rule
		ruleElement = NodeFactory.getInstance().createNode("AND");

		//Ports condition
		if (httpDomainConfiguration.portRanges.length != 0) {
			// Any one listed port range satisfies this condition; from and to are copied as given,
			// without the range checks done in buildPortRagesNode.
			Element orElement = NodeFactory.getInstance().createNode("OR");

			// Add node for each port range
			for(PortRange portRange : httpDomainConfiguration.portRanges) {
				Element portElement = NodeFactory.getInstance().createNode("http:portRange");
				portElement.setAttribute("from",String.valueOf(portRange.from));
				portElement.setAttribute("to",String.valueOf(portRange.to));
				XmlConnector.connect(orElement, portElement);
			}
			XmlConnector.connect(ruleElement, orElement);
		}

		// IP ranges form a second OR, so when both lists are given a match needs one listed port
		// range and one listed IP range.
		if (httpDomainConfiguration.ipAddressRanges.length != 0) {
			Element orElement = NodeFactory.getInstance().createNode("OR");
			for(IPAddressRange ipAddressRange : httpDomainConfiguration.ipAddressRanges) {
				Element ipElement = NodeFactory.getInstance().createNode("http:ipAddress");
				ipElement.setAttribute("from",String.valueOf(ipAddressRange.from));
				ipElement.setAttribute("to",String.valueOf(ipAddressRange.to));
				XmlConnector.connect(orElement, ipElement);
			}
			XmlConnector.connect(ruleElement, orElement);
		}

		// build url condition
		String urlRegex = createUrlRegex(httpDomainConfiguration, true);
		// isPam true makes createUrlRegex return null when hostname suffixes and path prefixes are
		// both empty, and then no url condition is added.
		if (urlRegex != null) {
			Element urlElement = NodeFactory.getInstance().createNode("http:url");
			urlElement.setAttribute("value",urlRegex);
			XmlConnector.connect(ruleElement, urlElement);
		}

		return ruleElement;
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Builds a PortRanges element with one PortRange child per valid range. An empty input is
	 * replaced by the single range 0 to 65535, and ranges with from greater than to, or reaching
	 * below 0 or above 65535, are logged and skipped. Example: (80,80), (90,70), (-1,10) yields
	 * only start=80 end=80. If every range is skipped, the element comes back with no children.
	 */
	private Element buildPortRagesNode(PortRange[] portRanges) throws ParserConfigurationException{
		Element portsElement = NodeFactory.getInstance().createNode("PortRanges");
		if (portRanges.length == 0) {
			LOG.warn("No ports found. Configuring agent to use all ports.");
			portRanges = new PortRange[]{ new PortRange(0, 65535)};
		}

		for(PortRange portRange: portRanges) {
			if (portRange.from > portRange.to) {
				LOG.error("Port range given with 'from' port bigger than 'to' port. Port range will be ignored.");
				continue;
			}

			if (portRange.from >= 0 &&
					portRange.to <= 65535) {
				Element rangeElement = NodeFactory.getInstance().createNode("PortRange");
				rangeElement.setAttribute("start", String.valueOf(portRange.from));
				rangeElement.setAttribute("end", String.valueOf(portRange.to));
				XmlConnector.connect(portsElement, rangeElement);
			} else {
				LOG.error("Port range has illegal value... range will be ignored. portRange.from = " + portRange.from +
						", portRange.to = " + portRange.to);
			}
		}
		return portsElement;
	}

	/**
	 * Drops ranges that PortRange.equals reports as already collected, keeping first-seen order,
	 * before passing the rest to buildPortRagesNode; httpMonitor is not read.
	 */
	private Element buildNodeWithTrxPorts(HTTPMonitorConfiguration httpDomainConfiguration, Monitor httpMonitor) throws ParserConfigurationException{
		// PortRagesNode
		ArrayList<PortRange> finalRanges = new ArrayList<PortRange>();
		for (PortRange portRange: httpDomainConfiguration.portRanges) {
			if (!finalRanges.contains(portRange)) {
				finalRanges.add(portRange);
			}
		}
		return buildPortRagesNode(finalRanges.toArray(new PortRange[0]));
	}

	/**
	 * Starts from the handler configuration the repository returns for the name HttpAnalyzer and
	 * selects its /Handler/HandlerConfiguration element by XPath. It appends the deduplicated port
	 * ranges to that element and returns it rather than a new one. An XPath failure is rethrown as
	 * ParserException.
	 */
	private Element buildApplictionHTTPAnayzerHandlerNode(HTTPMonitorConfiguration httpDomainConfiguration, Monitor httpMonitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserConfigurationException, ParserException {
		LOG.trace("Enter buildApplictionHTTPAnayzerHandlerNode()::");
		try {
			XPath xPath = XMLUtil.createXpath();
			Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(httpMonitor, "HttpAnalyzer");
			Element configurationNode = (Element) xPath.evaluate("/Handler/HandlerConfiguration", info, XPathConstants.NODE);

			Element portsElement =  buildNodeWithTrxPorts(httpDomainConfiguration,httpMonitor);
			XmlConnector.connect(configurationNode, portsElement);

			LOG.trace("Exit buildApplictionHTTPAnayzerHandlerNode()::");
			return configurationNode;
		} catch (XPathExpressionException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Passes the ranges on as given, without the duplicate removal done in buildNodeWithTrxPorts.
	 */
	private Element buildNodeWithoutTrxPorts(PortRange[] portRanges) throws ParserConfigurationException{
		return buildPortRagesNode(portRanges);
	}

	/**
	 * Emits one IPRange per input range with start and end copied as given; an empty array gives
	 * an IPRanges element with no children.
	 */
	public Element buildIPRangesNode(IPAddressRange[] ipAddressRanges) throws ParserConfigurationException {
		Element IPRangesElement = NodeFactory.getInstance().createNode("IPRanges");

		// Add node for each IP range
		for (IPAddressRange ipAddressRange : ipAddressRanges) {
			Element IPRangeElement = NodeFactory.getInstance().createNode("IPRange");
			IPRangeElement.setAttribute("start", ipAddressRange.from);
			IPRangeElement.setAttribute("end", ipAddressRange.to);
			XmlConnector.connect(IPRangesElement, IPRangeElement);
		}
		return IPRangesElement;
	}

	/**
	 * Returns null when the conversion throws ParserException, or when ports, IP ranges, hostname
	 * suffixes and path prefixes are all empty. The conversion runs first, so an
	 * IllegalArgumentException from createUrlRegex, for example with both match flags false,
	 * propagates even for a configuration that would otherwise return null.
	 */
	public Element buildApplicationHTTPApplicationAnalyzerHandlerNode(Monitor monitor) throws ParserConfigurationException{

		HTTPMonitorConfiguration httpDomainConfiguration = (HTTPMonitorConfiguration) monitor.monitorConfiguration;
		
		HTTPLiteral httpLiteral;
		try {
			httpLiteral = convertStartEndDomainConfigurationToHttpLiteral(httpDomainConfiguration);
		} catch (ParserException e) {
			LOG.error("Exception caught: " , e);
			return null;
		}

		if ((httpDomainConfiguration.portRanges.length == 0) && 
				(httpDomainConfiguration.ipAddressRanges.length == 0) && 
				(httpDomainConfiguration.hostnameSuffixes.length == 0) &&
				(httpDomainConfiguration.pathPrefixes.length == 0)){
			return null;
		}

		Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
		// Of the handler configurations built here, only this one sets inUseTimeout, to -1.
		configurationNode.setAttribute("inUseTimeout", "-1");

		// PortRagesNode
		Element portsElement =  buildNodeWithoutTrxPorts(httpLiteral.portRanges);
		// The PortRanges child is always present: empty port input becomes the full range 0 to
		// 65535 in buildPortRagesNode.
		XmlConnector.connect(configurationNode, portsElement);

		// IPRangesNode
		if (httpLiteral.ipAddressRanges.length != 0) {
			Element IPRangesElement = buildIPRangesNode(httpLiteral.ipAddressRanges);
			XmlConnector.connect(configurationNode, IPRangesElement);
		}

		// build nodes for ContentType rule
		Element contentTypeElement = NodeFactory.getInstance().createNode("ContentType");
		// contentType is always .* from the conversion, so this filter admits any content type.
		contentTypeElement.setAttribute("value", String.valueOf(httpLiteral.contentType));
		XmlConnector.connect(configurationNode, contentTypeElement);

		// build nodes for Url regex
		Element UrlElement = NodeFactory.getInstance().createNode("Url");
		UrlElement.setAttribute("value", String.valueOf(httpLiteral.url));
		XmlConnector.connect(configurationNode, UrlElement);

		LOG.debug("Finished creating monitor node.");
		LOG.trace("Exit buildApplicationHTTPApplicationAnalyzerHandlerNode()::");
		return configurationNode;
	}

	/**
	 * Builds a configuration with a PortRanges and an IPRanges child only when both port ranges
	 * and IP ranges are non-empty. Otherwise, or when the conversion throws ParserException, it
	 * returns null. The URL regex from the conversion is not used here, but its argument checks
	 * still run.
	 */
	public Element buildApplicationServerAvailabilityAnalyzerHandlerNode(Monitor monitor) throws ParserConfigurationException{
		LOG.trace("Enter buildApplicationServerAvailabilityAnalyzerHandlerNode()::");
		HTTPMonitorConfiguration httpDomainConfiguration = (HTTPMonitorConfiguration) monitor.monitorConfiguration;

		HTTPLiteral httpLiteral;
		try {
			httpLiteral = convertStartEndDomainConfigurationToHttpLiteral(httpDomainConfiguration);
		} catch (ParserException e) {
			LOG.error("Exception caught: " , e);
			return null;
		}

		if ((httpDomainConfiguration.portRanges.length != 0) && (httpDomainConfiguration.ipAddressRanges.length != 0)) {
			Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
			// PortRagesNode
			Element portsElement =  buildNodeWithoutTrxPorts(httpLiteral.portRanges);
			XmlConnector.connect(configurationNode, portsElement);

			// IPRangesNode
			Element IPRangesElement = buildIPRangesNode(httpLiteral.ipAddressRanges);
			XmlConnector.connect(configurationNode, IPRangesElement);

			LOG.trace("Exit buildApplicationServerAvailabilityAnalyzerHandlerNode()::");
			return configurationNode;
		}
		return null;
	}

	/**
	 * Holds only the deduplicated PortRanges built by buildNodeWithTrxPorts.
	 */
	public Element buildApplicationTCPAnalyzerHandlerNode(HTTPMonitorConfiguration httpDomainConfiguration, Monitor httpMonitor) throws ParserConfigurationException {
		Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
		Element portsElement =  buildNodeWithTrxPorts(httpDomainConfiguration,httpMonitor);
		XmlConnector.connect(configurationNode, portsElement);
		return configurationNode;
	}

	/**
	 * Chooses a builder by exact, case-sensitive handler name. HTTPPairAnalyzer yields null, and
	 * any unlisted name throws IllegalArgumentException. A ParserConfigurationException from any
	 * branch becomes ParserException.
	 */
	@Override
	public Element buildApplicationAnalyzerHandlerNode(String handlerName, Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		try {
			Element ret = null;
			if (handlerName.equals("HTTPAnalyzer")) {
				ret = buildApplictionHTTPAnayzerHandlerNode((HTTPMonitorConfiguration) monitor.getMonitorConfiguration(), monitor, agentRepositoryDataGetter);
			} else if (handlerName.equals("HTTPApplicationAnalyzer")) {
				ret = buildApplicationHTTPApplicationAnalyzerHandlerNode(monitor);
			} else if (handlerName.equals("TCPAnalyzer")) {
				ret = buildApplicationTCPAnalyzerHandlerNode((HTTPMonitorConfiguration) monitor.getMonitorConfiguration(), monitor);
			} else if (handlerName.equals("HTTPPairAnalyzer")) {
				ret = null;
			} else if (handlerName.equals("ServerAvailabilityAnalyzer")) {
				ret = buildApplicationServerAvailabilityAnalyzerHandlerNode(monitor);
			} else {
				throw new IllegalArgumentException("There is no suitable builder for the given handler name:" + handlerName);
			}
			return ret;
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Returns null for every monitor, so no literal node is built by this builder.
	 */
	@Override
	public Element buildApplicationLiteralNode(Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		return null;
	}

	/**
	 * Always returns a HandlerConfiguration element. A ContentTypeTranslationTable child, with one
	 * ContentType per //TranslationTable/Pattern, is attached only when the repository supplies
	 * quantization configuration and every pattern converts without an exception.
	 */
	@Override
	public Element buildApplicationTypeTupleNode(AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {
		LOG.trace("Enter buildApplicationTypeTupleNode()::");
		try {
			Element configurationNode = NodeFactory.getInstance().createNode("HandlerConfiguration");
			Element contentTypeQuantizationConfiguration = getContentTypeQuantizationConfiguration(agentRepositoryDataGetter);
			if (contentTypeQuantizationConfiguration != null) {
				LOG.debug("contentTypeQuantizationConfiguration found , creating ContentTypeTranslationTableNode");
				Element contentTypeTranslationTableNode = NodeFactory.getInstance().createNode("ContentTypeTranslationTable");
				try {
					NodeList patternNodes = XPathHelper.evaluateNodeList("//TranslationTable/Pattern", contentTypeQuantizationConfiguration);
					for (int i = 0; i < patternNodes.getLength(); i++) {
						Element patternElement = (Element) patternNodes.item(i);
						Element contentTypeElement = createContentTypeNode(patternElement);
						XmlConnector.connect(contentTypeTranslationTableNode, contentTypeElement);
					}
					// Attached after the loop, so a failure on any pattern discards the whole
					// table instead of leaving a partial one.
					XmlConnector.connect(configurationNode, contentTypeTranslationTableNode);
				} catch (Exception e) {
					LOG.error("Error while parsing Content-type quantization configuration, no quantization will be done" + e);
				}
			} else {
				LOG.error("Error while trying to get Content-type quantization configuration, no quantization will be done");
			}
			LOG.trace("Exit buildApplicationTypeTupleNode()::");
			return configurationNode;
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		}
	}

	/**
	 * Copies a Pattern entry into a ContentType element: the pattern attribute from the entry's
	 * CDATA text and the value attribute from its translation attribute.
	 */
	private Element createContentTypeNode(Element patternElement) throws ParserConfigurationException {
		Element contentTypeElement = NodeFactory.getInstance().createNode("ContentType");
		String pattern = getPattern(patternElement);
		contentTypeElement.setAttribute("pattern", pattern);
		String translation = patternElement.getAttribute("translation");
		contentTypeElement.setAttribute("value", translation);
		return contentTypeElement;
	}

	// the pattern text is held in the first CDATA child of the element
	private String getPattern(Element patternElement) {
		Node patternChild = patternElement.getFirstChild();
		// Skips every child that is not a CDATA section, such as whitespace text between tags.
		while (patternChild != null && patternChild.getNodeType() != Node.CDATA_SECTION_NODE) {
			patternChild = patternChild.getNextSibling();
		}
		return patternChild.getTextContent();
	}

	/**
	 * Turns a ParserException from the repository into a logged error and a null return, which
	 * buildApplicationTypeTupleNode treats as no quantization.
	 */
	private Element getContentTypeQuantizationConfiguration(AgentRepositoryDataGetter agentRepositoryDataGetter) {
		Element contentTypeQuantizationConfiguration = null;
		try {
			contentTypeQuantizationConfiguration = agentRepositoryDataGetter.getContextualAttributeQuantizationConfiguration(AttributeTypes.Contextual.ContentType);
		} catch (ParserException e) {
			LOG.error("Exception while trying to get Content-type quantization configuration, no quantization will be done; " + e);
		}
		return contentTypeQuantizationConfiguration;
	}

	/**
	 * Copies references to the configuration's IP and port arrays into the literal, so both share
	 * the same arrays. contentType is fixed to .* and url is built with isPam false, so
	 * createUrlRegex may throw IllegalArgumentException here but never returns null.
	 */
	public static HTTPLiteral convertStartEndDomainConfigurationToHttpLiteral(HTTPMonitorConfiguration httpDomainConfiguration) throws ParserException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Started convertStartEndDomainConfigurationToHttpLiteral for domainId configuration " + httpDomainConfiguration.toString());
		}
		HTTPLiteral ret = new HTTPLiteral();
		ret.ipAddressRanges = httpDomainConfiguration.ipAddressRanges;
		ret.portRanges = httpDomainConfiguration.portRanges;
		ret.contentType = ".*";
		ret.url = createUrlRegex(httpDomainConfiguration, false);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Finished convertStartEndDomainConfigurationToHttpLiteral for domainId configuration " + httpDomainConfiguration.toString());
		}
		return ret;
	}

	/**
	 * Builds the url regex of the configuration. Returns null for a PAM rule with neither hostnames nor path prefixes.
	 */
	private static String createUrlRegex(HTTPMonitorConfiguration httpDomainConfiguration, boolean isPam) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Started creating Url regex for domainId configuration " + httpDomainConfiguration.toString());
		}
		if (!httpDomainConfiguration.matchSecure && !httpDomainConfiguration.matchUnsecure) {
			throw new IllegalArgumentException("Received both matchSecure and matchUnsecure false. This is illegal.");
		}
		// Scheme by flags: secure only gives ^https, unsecure only gives ^http, and both give
		// ^https?. The following [^/]* lets any text before the first slash precede the hostname
		// suffix.
		String ret = "^http";
		if (httpDomainConfiguration.matchSecure) {
			ret = ret + "s";
			if (httpDomainConfiguration.matchUnsecure) {
				ret = ret + "?";
			}
		}
		ret = ret + "://[^/]*";
		String hostnameSuffixORString = createHostNameListOrStringWithUNKNOWN_HOST(httpDomainConfiguration.hostnameSuffixes, isPam);
		String pathPrefixesORString = createORRegexString(httpDomainConfiguration.pathPrefixes);
		if (LOG.isDebugEnabled()) {
			LOG.debug("hostname suffixes: " + Arrays.toString(httpDomainConfiguration.hostnameSuffixes));
			LOG.debug("path prefixes: " + Arrays.toString(httpDomainConfiguration.pathPrefixes));
		}
		if (hostnameSuffixORString.isEmpty() & pathPrefixesORString.isEmpty()) {
			if (isPam) {
				return null;
			}
			String msg = "Received HTTP transaction configuration with both hostname and path prefix empty. This is illegal - trx will not be created";
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		// Example: both flags true, hostname suffixes [a.com] and path prefixes [api] give
		// ^https?://[^/]*((a.com)|(UNKNOWN_HOST))/((api)).*; with no path prefixes, only .*
		// follows the slash.
		ret = ret + hostnameSuffixORString;
		ret = ret + "/";
		ret = ret + pathPrefixesORString;
		ret = ret + ".*";
		if (LOG.isDebugEnabled()) {
			LOG.debug("Finished creating Url regex for domainId configuration " + httpDomainConfiguration.toString());
		}
		return ret;
	}

	/**
	 * Wraps each string in its own group and joins them with | inside an outer group, for example
	 * [a, b] gives ((a)|(b)). The strings are inserted unchanged, so they act as regex syntax. An
	 * empty array gives the empty string, which createUrlRegex reads as no condition.
	 */
	private static String createORRegexString(String[] strings) {
		if (strings.length == 0) {
			return "";
		}
		String ret = "(";
		for (String string : strings) {
			ret = ret + "(";
			ret = ret + string;
			ret = ret + ")";
			ret = ret + "|";
		}
		// drop the trailing "|"
		ret = ret.substring(0, ret.length() - 1);
		ret = ret + ")";
		return ret;
	}

	/**
	 * Appends UNKNOWN_HOST as the last alternative, for example [a.com] gives
	 * ((a.com)|(UNKNOWN_HOST)), and an empty non-PAM list gives ((UNKNOWN_HOST)). Only a PAM call
	 * with no suffixes returns the empty string.
	 */
	private static String createHostNameListOrStringWithUNKNOWN_HOST(String[] strings, boolean isPam) {
		if (isPam && strings.length == 0) {
			return "";
		}
		String[] stringsPlusUnknown = new String[strings.length + 1];
		System.arraycopy(strings, 0, stringsPlusUnknown, 0, strings.length);
		stringsPlusUnknown[stringsPlusUnknown.length - 1] = UNKNOWN_HOST;
		return createORRegexString(stringsPlusUnknown);
	}

}
