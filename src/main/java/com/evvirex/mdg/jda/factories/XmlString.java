/*
 * Matches DOM element and attribute names without regard to case, either bare or with a namespace
 * prefix. On that matching it builds lookups for named children, required and integer attributes,
 * and sorted sets of attribute values. Instances are interned in a static cache keyed by the
 * prefixed name, so compile gives back the same object for the same namespace and name. Failures
 * raise DaConfigurationAdlException, which puts the element path in its message.
 */
package com.evvirex.mdg.jda.factories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlString
{
	/**
	 * Keyed by fullName, so compile("a") and compile("", "a") return the same instance.
	 */
	private static final Map<String, XmlString> cache = new HashMap<String, XmlString>();
	private final String name;
	/**
	 * Equals name when no namespace is given, otherwise namespace:name, e.g. "ns:id" for namespace
	 * "ns" and name "id".
	 */
	private final String fullName;

	public static XmlString compile(String name)
	{
		return compile(null, name);
	}

	public static XmlString compile(String namespace, String name)
	{
		String fullName = (StringUtils.isNotEmpty(namespace) ? namespace+":" : "") + name;
		XmlString xmlString = cache.get(fullName);
		if (xmlString==null) {
			xmlString = new XmlString(name, fullName);
			cache.put(fullName, xmlString);
		}
		return xmlString;
	}

	private XmlString(String name, String fullName)
	{
		this.name = name;
		this.fullName = fullName;
	}

	/**
	 * Compares the node name to both forms ignoring case, so "ID", "id" and "NS:Id" all match
	 * compile("ns", "id").
	 */
	public boolean is(Element element)
	{
		String value = element.getNodeName();
		return name.equalsIgnoreCase(value) || fullName.equalsIgnoreCase(value);
	}

	/**
	 * Tries exact-case lookups first, bare name before prefixed, then scans case-insensitively in
	 * the same order; returns null when nothing matches.
	 */
	public String getAttribute(Element element)
	{
		if (element.hasAttribute(name))
			return element.getAttribute(name);
		if (element.hasAttribute(fullName))
			return element.getAttribute(fullName);
		String value = matchingAttribute(element, name);
		return value!=null ? value : matchingAttribute(element, fullName);
	}

	private static String matchingAttribute(Element element, String attributeName)
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i=0; i<attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (attributeName.equalsIgnoreCase(attribute.getNodeName()))
				return attribute.getNodeValue();
		}
		return null;
	}

	public SortedSet<String> collectAttributes(List<Element> elements)
	{
		// TreeSet sorts the values and drops duplicates; null and empty values are skipped.
		SortedSet<String> values = new TreeSet<String>();
		for (Element child : elements) {
			String value = getAttribute(child);
			if (StringUtils.isNotEmpty(value))
				values.add(value);
		}
		return values;
	}

	/**
	 * Returns the first matching element child in document order, or null if there is none.
	 */
	public Element namedChild(Element parent)
	{
		for (Element child : children(parent)) {
			if (is(child)) {
				return child;
			}
		}
		return null;
	}

	public List<Element> namedChildren(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element child : children(parent))
		{
			if (is(child))
				list.add(child);
		}
		return list;
	}

	/**
	 * A missing attribute and text that Integer.parseInt rejects, such as "12a" or "", both become
	 * DaConfigurationAdlException pointing at parent.
	 */
	public int intAttribute(Element parent) throws DaConfigurationAdlException
	{
		String value = getAttribute(parent);
		if (value==null)
			throw new DaConfigurationAdlException("Cannot find attribute "+fullName, parent);
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new DaConfigurationAdlException("Missing int attribute ["+fullName+"] value was "+value, parent);
		}
	}

	public String attributeThatMustExist(Element parent) throws DaConfigurationAdlException
	{
		String value = getAttribute(parent);
		if (value==null)
			throw new DaConfigurationAdlException("Cannot find attribute "+fullName, parent);
		return value;
	}

	/**
	 * Keeps only Element nodes, dropping text, whitespace and comment nodes between tags.
	 */
	public static List<Element> children(Element parent)
	{
		List<Element> children = new ArrayList<Element>();
		NodeList childNodes = parent.getChildNodes();
		for (int i=0; i<childNodes.getLength(); i++)
		{
			Node node = childNodes.item(i);
			if (node instanceof Element)
			{
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 * Requires exactly one element child; text nodes are not counted.
	 */
	public static Element singleChild(Element parent) throws DaConfigurationAdlException
	{
		List<Element> children = children(parent);
		if (children.isEmpty())
			throw new DaConfigurationAdlException("Missing child", parent);
		if (children.size() > 1)
			throw new DaConfigurationAdlException("Too many children - expected one child", parent);
		return children.get(0);
	}
}
