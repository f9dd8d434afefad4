/*
 * Creates DOM elements and CDATA sections from one shared empty document, made when getInstance is
 * first called. Every node it returns is owned by that document, so it must be imported into the
 * target document before being attached, as XmlConnector does.
 */
package com.evvirex.epm.ct.tools;

import com.evvirex.system.common.xml.XMLUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NodeFactory {

    private static NodeFactory ourInstance;

    /**
     * Creates the instance lazily on first call; later calls return the same instance and the same
     * document.
     */
    public static NodeFactory getInstance() throws ParserConfigurationException {
        if (ourInstance == null) {
            ourInstance = new NodeFactory();
        }
        return ourInstance;
    }

    /**
     * Owner document of every node created here; nodes built from it are not attached to it.
     */
    protected Document doc;

    private NodeFactory() throws ParserConfigurationException {
        doc = XMLUtil.createEmptyDocument();
    }

    public Element createNode(String tagName) {

        return doc.createElement(tagName);
    }

    public CDATASection createCDATASection(String data) {
        return doc.createCDATASection(data);
    }
}
