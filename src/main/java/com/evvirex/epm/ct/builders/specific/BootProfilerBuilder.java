/*
 * Specializes the general builder for boot profiler monitoring. An activity becomes a Pattern
 * element whose value is the activity name, and only names defined by BootProfilerActivityDef are
 * accepted. The analyzer HandlerConfiguration is built by copying the child elements of the
 * BootProfilerAnalyzer handler definition taken from the agent repository; all other parts keep
 * the general builder's defaults.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.messages.epmservices.BootProfilerActivityDef;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BootProfilerBuilder extends GeneralSpecificBuilder {
    private static Logger LOG = LoggerFactory.getLogger(BootProfilerBuilder.class);

    @Override
    public Element buildPattern(AgentConfiguration.ActivityConfiguration domainConfiguration, AgentConfiguration.Activity activity)
        throws ParserException, ParserConfigurationException {

        // The guard avoids building the concatenated message when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Started creating pattern for domainId configuration " + (domainConfiguration != null ? domainConfiguration.toString() : null));
        }

        boolean isLegal = false;
        // A linear scan over the enum; the name must equal an entry's activity name exactly,
        // including case.
        for (BootProfilerActivityDef activityDef : BootProfilerActivityDef.values()) {
            if (activity.getName().equals(activityDef.getActivityName())) {
                isLegal = true;
                break;
            }
        }
        if (!isLegal) {
            LOG.error("Boot Profiler activity type was not a legal value.");
            // An unknown name fails the translation instead of producing an empty or partial
            // pattern.
            throw new ParserException("Boot Profiler activity  type was not a legal value. Received value: " + activity.name);
        } else {
            Element patternElement = NodeFactory.getInstance().createNode("Pattern");

            patternElement.setAttribute("value", activity.getName());
            return patternElement;
        }
    }

    @Override
    public Element buildApplicationAnalyzerHandlerNode(String handlerName,AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
        try{
            Element configurationNode=NodeFactory.getInstance().createNode("HandlerConfiguration");
            // The handlerName argument is not used; the repository is always asked for
            // BootProfilerAnalyzer.
            Element info=agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor,"BootProfilerAnalyzer");
            Element handlerNode=(Element)XPathHelper.evaluateNode("/Handler",info);

            // Only element children are copied; text and comment nodes between them are skipped.
            Node currChild=handlerNode.getFirstChild();
            while(null!=currChild){
                if(currChild instanceof Element)
                    XmlConnector.connect(configurationNode,(Element)currChild);
                currChild=currChild.getNextSibling();
            }
            return configurationNode;
        }catch(Exception e){
            throw new ParserException(e);
        }
    }
}
