/*
 * Attaches or swaps elements across DOM documents by first deep-importing the new element into the
 * parent's own document.
 */
package com.evvirex.epm.ct.tools;

import org.w3c.dom.Element;

public class XmlConnector {

    public static void connect(Element parent, Element child) {
        // importNode with deep set to true copies the element and its whole subtree, so the
        // element passed in stays unattached and later edits to it do not reach the tree.
        Element childWithCorrectDocument = (Element) parent.getOwnerDocument().importNode(child, true);
        parent.appendChild(childWithCorrectDocument);
    }

    public static void replaceChild(Element parent, Element newChild, Element oldChild) {
        Element newChildWithCorrectDocument = (Element) parent.getOwnerDocument().importNode(newChild, true);
        // oldChild must be a direct child of parent, or the DOM raises an exception.
        parent.replaceChild(newChildWithCorrectDocument, oldChild);
    }
}
