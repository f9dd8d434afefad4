/*
 * Builds a tuple attribute element for a dynamic local resource. It fetches the tuple template by
 * the resource id, sets id and name, marks kind STATIC and drops the template's type attribute.
 * When the repository has no template for the id, it logs a warning and returns null instead of
 * throwing.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.TupleAttributeKind;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.repository.AttributeNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DynamicLocalResourcesAttributeBuilder {

    private static Logger LOG = LoggerFactory.getLogger(DynamicLocalResourcesAttributeBuilder.class);

    public DynamicLocalResourcesAttributeBuilder() {
    }

    public Element buildNode(AgentConfiguration.DynamicLocalResource dynamicLocalResource,
                             AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {
        LOG.trace("Enter buildNode():: {}", dynamicLocalResource);
        try {
            // The template is the same tuple-attribute template that AttributeBuilder uses, looked
            // up by the resource id rather than by an attribute type.
            Element attributeElement = agentRepositoryDataGetter.getTupleAttributeTemplate(dynamicLocalResource.getId());
            attributeElement.setAttribute("id", String.valueOf(dynamicLocalResource.getId()));
            // The resource's config becomes the name, just as agent-configuration attributes do in
            // AttributeBuilder.
            attributeElement.setAttribute("name", dynamicLocalResource.getConfig());
            // Kind is written with the enum's name(), and every dynamic local resource gets
            // STATIC.
            attributeElement.setAttribute("kind", TupleAttributeKind.STATIC.name());
            //DynamicLocalResources has no type. we need to remove it.
            attributeElement.removeAttribute("type");
            LOG.trace("Exit buildNode()::");
            return attributeElement;
        } catch (AttributeNotFoundException e) {
            // The caller gets null and must skip the element.
            LOG.warn(e.getMessage() + " Attribute will be ignored...");
            return null;
        }
    }

}
