/*
 * Configuration exception whose message ends with the slash-separated names of the elements from
 * the document root down to the offending element, for example "config/server/endpoint".
 */
package com.evvirex.mdg.jda.factories;

import com.evvirex.mdg.jda.exceptions.DaConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("serial")
public class DaConfigurationAdlException extends DaConfigurationException {

	public DaConfigurationAdlException(String message, Element path) {
		super(message + " at " + elementPath(path));
	}

	private static String elementPath(Node e) {
		List<Node> nodes = new ArrayList<Node>();
		// Climbs parent links until the owning Document is reached, so the element is expected to
		// be attached to a document.
		while (!(e instanceof Document)) {
			nodes.add(e);
			e = e.getParentNode();
		}
		StringBuilder path = new StringBuilder();
		// Walks the collected nodes backwards so the root name comes first, with a slash after
		// every name but the last.
		for (int i = nodes.size() - 1; i >= 0; --i) {
			path.append(nodes.get(i).getNodeName()).append((i > 0) ? "/" : "");
		}
		return path.toString();
	}
}
