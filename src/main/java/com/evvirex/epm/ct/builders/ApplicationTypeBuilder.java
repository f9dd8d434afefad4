/*
 * Fills in an application-type XML template for one ApplicationType and returns it. buildNode
 * fetches the template from the repository, sets its id, then fills the TupleGenerator,
 * TupleAttributes, Analyzers and deployer sections in that order. Generator, analyzer handler,
 * analyzer filter and deployer content come from the SpecificBuilder the factory returns for the
 * application type. Tuple attributes are built one per repository attribute type by the shared
 * AttributeBuilder. Every piece is attached into the same template element with
 * XmlConnector.connect, and any exception raised along the way surfaces as a ParserException.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplicationTypeBuilder {

    private static Logger LOG = LoggerFactory.getLogger(ApplicationTypeBuilder.class);

    /**
     * Shared by the contextual and monitored attribute passes; it is always called with no config
     * and no config builder here.
     */
    private AttributeBuilder attributeBuilder;
    /**
     * Consulted again by each section builder, always with the same applicationType, rather than
     * looked up once and reused.
     */
    private SpecificBuilderFactory specificBuilderFactory;

    public ApplicationTypeBuilder(AttributeBuilder attributeBuilder, SpecificBuilderFactory specificBuilderFactory) {
        this.attributeBuilder = attributeBuilder;
        this.specificBuilderFactory = specificBuilderFactory;
    }

    /**
     * The monitors list is used only by the deployer step; the tuple attributes come from the
     * repository's attribute lists for the type, not from monitors.
     */
    public Element buildNode(ApplicationType applicationType, List<AgentConfiguration.Monitor> monitors,
                             AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {

        LOG.trace("Enter buildNode():: {}", applicationType);
        // The catch below takes every Exception, including NullPointerException from a missing
        // template section and a ParserException thrown inside, and wraps it in a new
        // ParserException.
        try {
            Element applicationTypeElement = agentRepositoryDataGetter.getApplicationTypeTemplate(applicationType);
            LOG.trace("Setting applicationTypeId");
            // The numeric id is written as its decimal string; for example an id of 7 becomes
            // id="7".
            applicationTypeElement.setAttribute("id", String.valueOf(applicationType.getID()));

            buildTupleGeneratorNode(applicationType, agentRepositoryDataGetter, applicationTypeElement);

            buildTupleAttributesNode(applicationType, agentRepositoryDataGetter, applicationTypeElement);

            buildAnalyzersNode(applicationType, agentRepositoryDataGetter, applicationTypeElement);

            // Deployers are built last, after the generator, attribute and analyzer sections are
            // already filled in.
            specificBuilderFactory.getSpecificBuilder(applicationType).buildDeployers(applicationTypeElement,
                    monitors,
                    agentRepositoryDataGetter);

            LOG.trace("Exit buildNode()::");
            return applicationTypeElement;
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    private void buildAnalyzersNode(ApplicationType applicationType,
                                    AgentRepositoryDataGetter agentRepositoryDataGetter,
                                    Element applicationTypeElement) throws ParserException, ConfigurationTranslationException {
        // The path is absolute and starts with ApplicationType, so it matches only when the
        // template's root element is named ApplicationType.
        NodeList analyzerNodes = XPathHelper.evaluateNodeList("/ApplicationType/Analyzers/Analyzer", applicationTypeElement);
        // A template with no Analyzer elements yields an empty list, and nothing is built.
        for (int i = 0; i < analyzerNodes.getLength(); i++) {
            Element analyzerElement = (Element) analyzerNodes.item(i);
            buildAnalyzerNode(applicationType, agentRepositoryDataGetter, analyzerElement);
        }
    }

    private void buildAnalyzerNode(ApplicationType applicationType,
                                   AgentRepositoryDataGetter agentRepositoryDataGetter,
                                   Element analyzerElement) throws ParserException, ConfigurationTranslationException {
        // Each Analyzer needs both an AnalyzerHandler and a Filter child; the handler is filled
        // first.
        buildAnalyzerHandler(applicationType, agentRepositoryDataGetter, analyzerElement);
        buildAnalyzerFilter(applicationType, agentRepositoryDataGetter, analyzerElement);

    }

    private void buildAnalyzerFilter(ApplicationType applicationType, AgentRepositoryDataGetter agentRepositoryDataGetter,
                                     Element analyzerElement) throws ParserException, ConfigurationTranslationException {
        // getElementsByTagName searches all descendants, and only the first Filter found is used.
        // If there is none, item(0) is null, getAttribute throws, and buildNode reports it as a
        // ParserException.
        Element filterElement = (Element) analyzerElement.getElementsByTagName("Filter").item((0));
        // The filter is named by its handlerName attribute, the same attribute name the
        // AnalyzerHandler uses. Under DOM an absent attribute reads as an empty string.
        String filterName = filterElement.getAttribute("handlerName");

        SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(applicationType);
        Element analyzerFilterNode = specificBuilder.buildApplicationTypeAnalyzerFilterNode(filterName, agentRepositoryDataGetter);
        // The filter configuration built for that name is attached as content of the template's
        // Filter element.
        XmlConnector.connect(filterElement, analyzerFilterNode);
    }

    private void buildAnalyzerHandler(ApplicationType applicationType, AgentRepositoryDataGetter agentRepositoryDataGetter,
                                      Element analyzerElement) throws ParserException, ConfigurationTranslationException {
        // Only the first AnalyzerHandler under this Analyzer is filled; a missing one fails the
        // same way as a missing Filter.
        Element handlerElement = (Element) analyzerElement.getElementsByTagName("AnalyzerHandler").item((0));
        String handlerName = handlerElement.getAttribute("handlerName");

        SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(applicationType);
        Element analyzerHandlerNode = specificBuilder.buildApplicationTypeAnalyzerHandlerNode(handlerName, agentRepositoryDataGetter);
        XmlConnector.connect(handlerElement, analyzerHandlerNode);
    }

    private void buildTupleAttributesNode(ApplicationType applicationType,
                                          AgentRepositoryDataGetter agentRepositoryDataGetter, Element applicationTypeElement)
            throws MonitorConfigurationException, ParserException {
        LOG.trace("Enter buildTupleAttributesNode()::");
        // A missing TupleAttributes section gives null here, and the connect calls below then fail
        // inside buildNode's catch.
        Element tupleAttributesElement = (Element) XPathHelper.evaluateNode("/ApplicationType/TupleAttributes",
                applicationTypeElement);

        // Contextual attributes are connected before monitored ones.
        buildTupleContexualAttributes(applicationType, agentRepositoryDataGetter, tupleAttributesElement);

        buildTupleMonitoredAttributes(applicationType, agentRepositoryDataGetter,
                tupleAttributesElement);

        LOG.trace("Exit buildTupleAttributesNode()::");
    }

    private void buildTupleMonitoredAttributes(ApplicationType applicationType,
                                               AgentRepositoryDataGetter agentRepositoryDataGetter, Element tupleAttributesElement)
            throws MonitorConfigurationException, ParserException {
        // The attribute types come from the repository for this application type, not from the
        // caller's monitors.
        List<AttributeTypes.Monitored> monitoredAttributes = agentRepositoryDataGetter.getMonitoredAttributesForApplicationType(applicationType);
        for (AttributeTypes.Monitored attributeType : monitoredAttributes) {
            // TODO: for each attribute type obtain the configuration from the user, and invoke
            // the relevant builder
            Element attributeElement = attributeBuilder.buildNode(attributeType, agentRepositoryDataGetter, null, null);
            // A null element means the repository had no template for that attribute type;
            // AttributeBuilder has already logged a warning, so it is skipped.
            if (attributeElement != null) {
                XmlConnector.connect(tupleAttributesElement, attributeElement);
            }
        }
    }

    private void buildTupleContexualAttributes(ApplicationType applicationType,
                                               AgentRepositoryDataGetter agentRepositoryDataGetter, Element tupleAttributesElement)
            throws MonitorConfigurationException, ParserException {
        LOG.trace("Enter buildTupleContexualAttributes()::");
        // Same pattern as the monitored pass: one element per repository attribute type, and types
        // without a template are dropped.
        List<AttributeTypes.Contextual> contextualAttributes = agentRepositoryDataGetter.getContextualAttributesForApplicationType(applicationType);
        for (AttributeTypes.Contextual attributeType : contextualAttributes) {
            // TODO: for each attribute type obtain the configuration from the user, and invoke
            // the relevant builder
            Element attributeElement = attributeBuilder.buildNode(attributeType, agentRepositoryDataGetter, null, null);
            if (attributeElement != null) {
                XmlConnector.connect(tupleAttributesElement, attributeElement);
            }
        }

        LOG.trace("Exit buildTupleContexualAttributes()::");

    }

    private void buildTupleGeneratorNode(ApplicationType applicationType, AgentRepositoryDataGetter agentRepositoryDataGetter,
                                         Element applicationTypeElement) throws ParserException, ConfigurationTranslationException {
        LOG.trace("Enter buildTupleGeneratorNode()::");
        // The generator content is built in full by the specific builder and then placed under
        // this section of the template.
        Element tupleGeneratorElement = (Element) XPathHelper.evaluateNode("/ApplicationType/TupleGenerator",
                applicationTypeElement);

        Element tupleGeneratorHandlerConfigurationElement = this.buildApplicationTypeTupleNode(applicationType, agentRepositoryDataGetter);
        XmlConnector.connect(tupleGeneratorElement, tupleGeneratorHandlerConfigurationElement);
        LOG.trace("Exit buildTupleGeneratorNode()::");
    }

    private Element buildApplicationTypeTupleNode(ApplicationType applicationType,
                                                  AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException, ConfigurationTranslationException {

        // The specific builder needs only the repository getter here, because it was already
        // chosen for this applicationType.
        SpecificBuilder specificBuilder = specificBuilderFactory.getSpecificBuilder(applicationType);
        return specificBuilder.buildApplicationTypeTupleNode(agentRepositoryDataGetter);
    }
}
