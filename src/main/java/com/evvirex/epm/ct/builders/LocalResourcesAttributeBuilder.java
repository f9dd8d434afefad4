/*
 * Builds a non-tuple attribute element for one local resource. The template is looked up from the
 * resource itself, then id and type are set. A missing template is logged as a warning and gives
 * null, which LocalResourcesBuilder skips.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.repository.AttributeNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class LocalResourcesAttributeBuilder {

    private static Logger LOG = LoggerFactory.getLogger(LocalResourcesAttributeBuilder.class);

    public LocalResourcesAttributeBuilder() {
    }

    public Element buildNode(AgentConfiguration.LocalResource localResource, AgentRepositoryDataGetter agentRepositoryDataGetter)
            throws ParserException {
        try {
            // The lookup takes the whole LocalResource, not just its id, unlike the
            // tuple-attribute builders.
            Element attributeElement = agentRepositoryDataGetter.getNonTupleAttributeTemplate(localResource);
            attributeElement.setAttribute("id", String.valueOf(localResource.getId()));
            // The type attribute holds the resource's name, whereas tuple attributes take their
            // type from the attribute type.
            attributeElement.setAttribute("type", localResource.getName());
            return attributeElement;
        } catch (AttributeNotFoundException e) {
            LOG.warn(e.getMessage() + " Attribute will be ignored...");
            return null;
        }
    }

}
