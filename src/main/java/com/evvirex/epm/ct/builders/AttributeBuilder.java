/*
 * Builds tuple attribute elements from repository templates. The template is looked up by
 * attribute type id, then its id, type, kind and optional name are set. The first overload serves
 * agent-configuration attributes and passes their config as the name. The second is called
 * directly, for example by ApplicationTypeBuilder with null config and null config builder.
 * Contextual types get kind CONTEXTUAL and may get an extra child built by the config builder;
 * every other type gets MONITORED. When no template exists, the method logs a warning and returns
 * null, so callers must check for null.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.AttributeType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.TupleAttributeKind;
import com.evvirex.epm.ct.builders.specific.IAttributeConfigurationBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.repository.AttributeNotFoundException;
import com.evvirex.epm.ct.tools.XmlConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * applicationType attribute handler builder
 */

public class AttributeBuilder {
    private static Logger LOG = LoggerFactory.getLogger(AttributeBuilder.class);

    public AttributeBuilder() {
    }

    /**
     * The attribute's config becomes the element's name attribute, and no config builder is
     * passed, so no extra child element is added.
     */
    public Element buildNode(AgentConfiguration.Attribute attribute,
                             AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {

        LOG.trace("Enter buildNode():: attribute {}", attribute);
        Element ret = buildNode(attribute.getAttributeType(), agentRepositoryDataGetter, attribute.getConfig(), null);
        LOG.trace("Exit buildNode()::");
        return ret;
    }

    /**
     * config and attributeConfigBuilder may both be null. A null config leaves the name attribute
     * unset, and a null builder adds no child.
     */
    public Element buildNode(AttributeType attributeType,
                             AgentRepositoryDataGetter agentRepositoryDataGetter,
                             String config,
                             IAttributeConfigurationBuilder attributeConfigBuilder
    ) throws ParserException {
        // in case AttributeNotFoundException was thrown by method "getTupleAttributeTemplate"
        try {
            LOG.debug("Starting building contextual Attribute element with attribute type. id= {}", attributeType.getID());

            // Throws AttributeNotFoundException when the repository has no template for this id;
            // that case is handled by the catch below.
            Element attributeElement = agentRepositoryDataGetter.getTupleAttributeTemplate(attributeType.getID());
            // isInstance also accepts subclasses of Contextual. Every other attribute type,
            // monitored or not, takes the MONITORED branch.
            if (AttributeTypes.Contextual.class.isInstance(attributeType)) {
                fillAttributeElement(attributeElement, attributeType.toString(), attributeType.getID(), TupleAttributeKind.CONTEXTUAL, config);
                // The config builder is used only for contextual attributes. In the MONITORED
                // branch it is ignored even when it is not null.
                if (attributeConfigBuilder != null) {
                    Element attributeConfigElement = attributeConfigBuilder.buildNode(attributeType);
                    // A null result from the config builder means there is nothing to attach, and
                    // the element is returned without a child.
                    if (attributeConfigElement != null) {
                        XmlConnector.connect(attributeElement, attributeConfigElement);
                    }
                }
            } else {
                fillAttributeElement(attributeElement, attributeType.toString(), attributeType.getID(), TupleAttributeKind.MONITORED, config);
            }
            LOG.trace("Exit buildNode()::");
            return attributeElement;
        } catch (AttributeNotFoundException e) {
            // Missing templates are not an error for the caller; the attribute is dropped and null
            // is returned.
            LOG.warn(e.getMessage() + " Attribute will be ignored...");
            return null;
        }
    }

    /**
     * sets the values of the attribute xml-element
     *
     * @param attributeElement           the attribute xml-element
     * @param type                       the attribute type
     * @param id                         the attribute id
     * @param tupleAttributeKind         the attribute kind
     * @param config                     the attribute name, if not null
     */
    private void fillAttributeElement(Element attributeElement, String type, int id, TupleAttributeKind tupleAttributeKind, String config) {
        LOG.trace("Enter fillAttributeElement():: id {} type {}", id, type);
        // The type attribute is the attribute type's toString() text, and kind is the
        // TupleAttributeKind's toString().
        attributeElement.setAttribute("id", String.valueOf(id));
        attributeElement.setAttribute("type", type);
        attributeElement.setAttribute("kind", tupleAttributeKind.toString());
        if (config != null) {
            attributeElement.setAttribute("name", config);
        }
        LOG.trace("Exit fillAttributeElement()::");
    }

}
