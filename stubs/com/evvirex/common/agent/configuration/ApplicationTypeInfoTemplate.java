/* Stand-in for the platform's application type templates of one agent version (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.common.monitors.ApplicationType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds an XML document of the form
 * <pre>
 * &lt;ApplicationTypes&gt;
 *   &lt;ApplicationType name="HTTP"&gt; ... &lt;/ApplicationType&gt;
 * &lt;/ApplicationTypes&gt;
 * </pre>
 * with one ApplicationType element per application type, named by the ApplicationType constant.
 */
public class ApplicationTypeInfoTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] applicationTypesInfo;

    public ApplicationTypeInfoTemplate(byte[] applicationTypesInfo) {
        this.applicationTypesInfo = applicationTypesInfo;
    }

    /**
     * @return a fresh copy of the application type's template, the root element of its own document
     * @throws IllegalArgumentException when there is no template for the application type
     */
    public Element getApplicationTypeTemplate(ApplicationType applicationType)
            throws ParserConfigurationException, SAXException, IOException {
        // Parsed on every call: callers change the element they get.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(applicationTypesInfo));
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "ApplicationType".equals(node.getNodeName())
                    && applicationType.name().equals(((Element) node).getAttribute("name"))) {
                document.replaceChild(node, document.getDocumentElement());
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("no application type template for " + applicationType);
    }
}
