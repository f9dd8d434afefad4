/* Stand-in for the platform's XPathHelper: XPath lookups without checked exceptions (written from its callers). */
package com.evvirex.system.common.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {

    /**
     * The first node the expression selects from the context node, or null.
     */
    public static Node evaluateNode(String expression, Node context) {
        return (Node) evaluate(expression, context, XPathConstants.NODE);
    }

    /**
     * The selected nodes, as a list that stays the same while the caller changes the document.
     */
    public static NodeList evaluateNodeList(String expression, Node context) {
        return (NodeList) evaluate(expression, context, XPathConstants.NODESET);
    }

    private static Object evaluate(String expression, Node context, javax.xml.namespace.QName type) {
        try {
            return XMLUtil.createXpath().evaluate(expression, context, type);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("XPath [" + expression + "] failed", e);
        }
    }
}
