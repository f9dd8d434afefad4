/*
 * Static XPath and attribute lookups shared by the builders, for finding the ApplicationTypes
 * section of an agent configuration and reading id, name and value attributes.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.system.common.xml.XPathHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentConfigurationBuilderHelper {

    private static Logger LOG = LoggerFactory.getLogger(AgentConfigurationBuilderHelper.class);


    public static Element getApplicationTypesElement(Element root) {
        return (Element) XPathHelper.evaluateNode("/AgentConfiguration/DataAcquisition/ApplicationTypes", root);
    }

    public static NodeList getApplicationTypeElements(Element root) {
        return XPathHelper.evaluateNodeList("/AgentConfiguration/DataAcquisition/ApplicationTypes/ApplicationType", root);
    }

    /**
     * Each attribute getter throws NullPointerException when the node lacks that attribute, since
     * getNamedItem then returns null.
     */
    public static String getIDAttributeValue(Node node) {
        return node.getAttributes().getNamedItem("id").getNodeValue();
    }

    public static String getNameAttributeValue(Node node) {
        return node.getAttributes().getNamedItem("name").getNodeValue();
    }

    public static String getValueAttributeValue(Node node) {
        return node.getAttributes().getNamedItem("value").getNodeValue();
    }

}
