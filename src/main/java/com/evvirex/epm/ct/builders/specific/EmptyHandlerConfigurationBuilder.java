/*
 * An eagerly created single instance whose buildNode returns a HandlerConfiguration element with
 * no content. GeneralSpecificBuilder uses it as the default for its handler, filter, tuple and
 * transaction nodes.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.epm.ct.tools.NodeFactory;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class EmptyHandlerConfigurationBuilder {
    private static final EmptyHandlerConfigurationBuilder ourInstance = new EmptyHandlerConfigurationBuilder();

    public static EmptyHandlerConfigurationBuilder getInstance() {
        return ourInstance;
    }

    private EmptyHandlerConfigurationBuilder() {
    }

    public Element buildNode() throws ParserConfigurationException {
        return NodeFactory.getInstance().createNode("HandlerConfiguration");
    }
}
