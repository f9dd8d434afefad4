/*
 * Assembles the LocalResources element from a repository template. It adds one non-tuple attribute
 * element per local resource under NonTupleAttributes. It then fills the first Analyzer: its
 * AnalyzerHandler gets the LocalResourcesAnalyzerBuilder output for the whole collection, and its
 * Filter gets an empty handler configuration. Attributes are built before the analyzer.
 * ParserConfigurationException is wrapped in ParserException, while a ParserException passes
 * through unchanged.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.builders.specific.EmptyHandlerConfigurationBuilder;
import com.evvirex.epm.ct.builders.specific.LocalResourcesAnalyzerBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocalResourcesBuilder {

    private static Logger LOG = LoggerFactory.getLogger(LocalResourcesBuilder.class);

    /**
     * Builds the per-resource attribute elements; a null result means that resource had no
     * template.
     */
    private LocalResourcesAttributeBuilder localResourcesAttributeBuilder;
    /**
     * Builds a single analyzer handler node covering every local resource.
     */
    private LocalResourcesAnalyzerBuilder localResourcesAnalyzerBuilder;

    public LocalResourcesBuilder(LocalResourcesAttributeBuilder localResourcesAttributeBuilder,
                                 LocalResourcesAnalyzerBuilder localResourcesAnalyzerBuilder) {
        this.localResourcesAttributeBuilder = localResourcesAttributeBuilder;
        this.localResourcesAnalyzerBuilder = localResourcesAnalyzerBuilder;
    }

    /**
     * An empty collection still returns the template, with no attribute children, and the analyzer
     * builder is called with the empty collection.
     */
    public Element buildNode(Collection<AgentConfiguration.LocalResource> localResources,
                             AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {
        try {
            LOG.debug("Started building local resources node.");

            // Each call fetches its own template, and the returned element is filled in place.
            Element localResourcesElement = agentRepositoryDataGetter.getLocalResourcesTemplate();

            buildNonTupleAttributesNode(localResources, agentRepositoryDataGetter, localResourcesElement);

            buildAnalyzersNode(localResources, agentRepositoryDataGetter, localResourcesElement);

            LOG.debug("Finished building local resources node.");

            return localResourcesElement;
        } catch (ParserConfigurationException e) {
            throw new ParserException(e);
        }
    }

    private void buildNonTupleAttributesNode(Collection<AgentConfiguration.LocalResource> localResources,
                                             AgentRepositoryDataGetter agentRepositoryDataGetter, Element localResourcesElement) throws ParserException {
        // The absolute path expects the template's root element to be named LocalResources.
        Element attributesNode = (Element) XPathHelper.evaluateNode("/LocalResources/NonTupleAttributes",
                localResourcesElement);
        for (AgentConfiguration.LocalResource localResource : localResources) {
            Element attributeElement = localResourcesAttributeBuilder.buildNode(localResource, agentRepositoryDataGetter);
            // Resources whose template is missing are skipped, so the number of children can be
            // smaller than the collection size.
            if (attributeElement != null) {
                XmlConnector.connect(attributesNode, attributeElement);
            }
        }
    }

    private void buildAnalyzersNode(Collection<AgentConfiguration.LocalResource> localResources,
                                    AgentRepositoryDataGetter agentRepositoryDataGetter, Element localResourcesElement) throws ParserException, ParserConfigurationException {

        NodeList localResourcesAnalyzerList = XPathHelper.evaluateNodeList("/LocalResources/Analyzers/Analyzer", localResourcesElement);
        // Only the first Analyzer is filled; any further Analyzer elements in the template are
        // left as they are. If there is none, the element is null and the next steps fail.
        Element localResourcesAnalyzerElement = (Element) localResourcesAnalyzerList.item(0);

        buildAnalyzerHandlerNode(localResources, agentRepositoryDataGetter, localResourcesAnalyzerElement);
        buildFilterNode(localResourcesAnalyzerElement);
    }

    private void buildAnalyzerHandlerNode(Collection<AgentConfiguration.LocalResource> localResources,
                                          AgentRepositoryDataGetter agentRepositoryDataGetter, Element localResourcesAnalyzerElement) throws ParserException {
        // This path is relative and is resolved from the Analyzer element, not from the document
        // root like the paths above.
        Element handlerInfoElement = (Element) XPathHelper.evaluateNode("AnalyzerHandler",
                localResourcesAnalyzerElement);
        // The whole collection is passed in a single call, so one handler node serves all
        // resources.
        Element localResourceAnalyzerNode = localResourcesAnalyzerBuilder.buildNode(localResources, agentRepositoryDataGetter);
        XmlConnector.connect(handlerInfoElement, localResourceAnalyzerNode);
    }

    private void buildFilterNode(Element localResourcesAnalyzerElement) throws ParserConfigurationException {
        Element filterElement = (Element) XPathHelper.evaluateNode("Filter", localResourcesAnalyzerElement);
        // The filter always gets the empty configuration from the shared
        // EmptyHandlerConfigurationBuilder instance, whatever resources were given.
        XmlConnector.connect(filterElement, EmptyHandlerConfigurationBuilder.getInstance().buildNode());
    }

}
