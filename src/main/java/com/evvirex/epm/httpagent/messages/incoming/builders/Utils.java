/*
 * Converts the XML text of a handshake into a map from attribute id to typed value. Every
 * AttributeValue element in the document contributes one entry, read from its id, value and type
 * attributes.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.system.common.xml.XMLUtil;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * contains utility methods
 */
public class Utils {

	private static Logger LOG = LoggerFactory.getLogger(Utils.class);

	/**
	 * parse the handshake attributes from xml data into a map keyed by the
	 * attribute id with the value of the attribute as the value of the map
	 *
	 * @param xmlValue string containing the xml, not null
	 * @return map with attributes, not null
	 */
	public static Map<Integer, Object> parseHandshakeAttributeFromXML(String xmlValue) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("parsing handshake attributes [" + xmlValue + "]");
		}

		// A fresh map is built per call. It is returned only if every element converts, because
		// any exception below leaves the method by the catch.
		Map<Integer, Object> agentAttributes = new HashMap<>();
		try {
			DocumentBuilder builder = XMLUtil.getSecuredDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlValue)));

			XPath xPath = XPathFactory.newInstance().newXPath();
			// The // axis matches AttributeValue elements at any depth, so nesting inside other
			// elements does not matter.
			XPathExpression xpe = xPath.compile("//AttributeValue");

			NodeList nodes = (NodeList) xpe.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap map = nodes.item(i).getAttributes();
				// A missing id, value or type attribute raises NullPointerException, and a
				// non-numeric id raises NumberFormatException; both are wrapped below. A repeated
				// id overwrites the earlier entry.
				int id = Integer.valueOf(map.getNamedItem("id").getNodeValue());
				String value = map.getNamedItem("value").getNodeValue();
				String type = map.getNamedItem("type").getNodeValue();

				Object obj;
				// String must match in exact case and its value is trimmed. Integer or Int32 in
				// any letter case parse to an Integer. Every other name goes through reflection.
				if (!"String".equals(type)) {
					if (!"Integer".equalsIgnoreCase(type) && !"Int32".equalsIgnoreCase(type)) {
						// The lookup needs a java.lang class with a static parse method named
						// after the type. For example, type Long with value 42 resolves
						// Long.parseLong and stores a Long 42. A name without such a method throws
						// and is wrapped below.
						Method m = Class.forName("java.lang." + type).getMethod("parse" + type, new Class<?>[] { String.class });
						obj = m.invoke(null, new Object[] { value });
					} else {
						obj = Integer.parseInt(value);
					}
				} else {
					obj = value.trim();
				}
				agentAttributes.put(id, obj);
			}
		} catch (Exception e) {
			// XML parsing, XPath, number and reflection failures all reach the caller as
			// MessageBuilderException with the cause attached.
			throw new MessageBuilderException("failed to parseAgentAttributes", e);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("parsed profiling attributes [" + agentAttributes + "]");
		}
		return agentAttributes;
	}
}
