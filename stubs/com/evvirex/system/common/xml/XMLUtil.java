/* Stand-in for the platform's XMLUtil: parsing, creating, serializing and editing DOM documents (written from its callers). */
package com.evvirex.system.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsers are not namespace aware, so names keep their prefixes ("act:kind") and XPath matches
 * names as written.
 */
public class XMLUtil {

    /**
     * A parser that reads no external entities or DTDs.
     */
    public static DocumentBuilder getSecuredDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static DocumentBuilder getDocBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    public static XPath createXpath() {
        return XPathFactory.newInstance().newXPath();
    }

    public static Document createEmptyDocument() throws ParserConfigurationException {
        return getDocBuilder().newDocument();
    }

    public static Document stringToDom(String xml) throws SAXException, IOException, ParserConfigurationException {
        return getSecuredDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The root element of the XML in the bytes.
     */
    public static Element byteArray2xml(byte[] xml) throws SAXException, IOException, ParserConfigurationException {
        return getSecuredDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * The node as XML, without an XML declaration.
     */
    public static String toString(Node node) {
        LSSerializer serializer = serializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(node);
    }

    /**
     * The element as an indented XML document declaring UTF-8. Whitespace-only text between
     * elements is dropped first (from a copy), so the indentation is the serializer's own.
     */
    public static String toBeautifiedString(Element element) throws ParserConfigurationException {
        Document copy = createEmptyDocument();
        copy.appendChild(copy.importNode(element, true));
        dropIndentation(copy.getDocumentElement());
        LSSerializer serializer = serializer();
        if (serializer.getDomConfig().canSetParameter("format-pretty-print", true)) {
            serializer.getDomConfig().setParameter("format-pretty-print", true);
        }
        LSOutput output = ((DOMImplementationLS) serializerImplementation()).createLSOutput();
        output.setEncoding("UTF-8");
        StringWriter writer = new StringWriter();
        output.setCharacterStream(writer);
        serializer.write(copy, output);
        return writer.toString();
    }

    /**
     * The attribute's value, or null when the node has no such attribute.
     */
    public static String getAttributeValue(Node node, String attributeName) {
        NamedNodeMap attributes = node.getAttributes();
        Node attribute = attributes == null ? null : attributes.getNamedItem(attributeName);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * Merges the template's attributes and children into the target. A template child is merged
     * into the target's child of the same name and position among the same-named children (the
     * second "Logging" into the second "Logging"), or appended when the target has no such child.
     * A template child holding only text replaces the text of the target's child.
     */
    public static void merge(Node target, Element template) {
        Document document = target.getNodeType() == Node.DOCUMENT_NODE ? (Document) target : target.getOwnerDocument();
        if (target instanceof Element) {
            NamedNodeMap attributes = template.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                ((Element) target).setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        boolean templateHasElements = false;
        NodeList children = template.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            templateHasElements = true;
            Element templateChild = (Element) children.item(i);
            Element targetChild = findSameNamedChild(target, templateChild);
            if (targetChild == null) {
                target.appendChild(document.importNode(templateChild, true));
            } else {
                merge(targetChild, templateChild);
            }
        }
        String text = template.getTextContent();
        if (!templateHasElements && text != null && !text.trim().isEmpty()) {
            target.setTextContent(text);
        }
    }

    /**
     * Puts a copy of newChild, which may belong to another document, in the place of oldChild.
     */
    public static void replaceChild(Node parent, Element newChild, Element oldChild) {
        Document document = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        parent.replaceChild(document.importNode(newChild, true), oldChild);
    }

    private static Element findSameNamedChild(Node target, Element templateChild) {
        int position = 0;
        for (Node sibling = templateChild.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
            if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.getNodeName().equals(templateChild.getNodeName())) {
                position++;
            }
        }
        NodeList children = target.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(templateChild.getNodeName())) {
                if (position-- == 0) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    private static void dropIndentation(Element element) {
        boolean hasElements = false;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                dropIndentation((Element) children.item(i));
            }
        }
        if (hasElements) {
            for (int i = children.getLength() - 1; i >= 0; i--) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                    element.removeChild(child);
                }
            }
        }
    }

    private static LSSerializer serializer() {
        return ((DOMImplementationLS) serializerImplementation()).createLSSerializer();
    }

    private static Object serializerImplementation() {
        try {
            return DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
        } catch (Exception e) {
            throw new IllegalStateException("no DOM Load and Save implementation", e);
        }
    }
}
