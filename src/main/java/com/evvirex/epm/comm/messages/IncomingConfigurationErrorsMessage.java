/*
 * Reads the agent's configuration errors as one length-prefixed XML string and derives a success
 * flag from its fatalErrorOccured attribute. The raw string is stored before parsing, so it stays
 * available whatever happens next. Parsing runs with doctype declarations disallowed and entity
 * expansion off, and parse or XPath failures are logged rather than thrown.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IncomingConfigurationErrorsMessage extends IncomingMessage {
    private static Logger LOG = LoggerFactory.getLogger(IncomingConfigurationErrorsMessage.class);

    private String errors;
    /**
     * Stays null when parsing fails, so callers of isSuccessful must handle null.
     */
    private Boolean isSuccessful;

    public IncomingConfigurationErrorsMessage(InputStream is) throws IOException {
        errors = readLPString(is);
        parseErrors(errors);
    }

    public Boolean isSuccessful() {
        return isSuccessful;
    }

    // successful when the fatalErrorOccured attribute is "false"
    private void parseErrors(String message) {
        try {
            // Matches this attribute on any element; evaluated as a string it yields the first
            // match's value, or an empty string when none exists.
            String XPATH_SUCCESS = "//@fatalErrorOccured";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // no DTDs or external entities in the agent's XML
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)));
            // Compared case-insensitively with "false": "false" or "FALSE" gives true, while
            // "true", any other text or a missing attribute gives false.
            isSuccessful = Boolean.valueOf(false).toString().equalsIgnoreCase(XPathFactory.newInstance().newXPath().evaluate(XPATH_SUCCESS, document, XPathConstants.STRING).toString());
            // Successful reports go to debug and the rest to warn, both with the full message.
            if (isSuccessful) {
                LOG.debug("Configuration errors encountered by Agent: {}", message);
            } else {
                LOG.warn("Configuration errors encountered by Agent: " + message);
            }
        } catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {
            // The flag keeps its null value in this case.
            LOG.error("error parsing configuration errors string from Agent, the string is:\n" + message + "\n", e);
        }
    }

    public String getErrors() {
        return errors;
    }
}
