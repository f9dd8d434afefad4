/*
 * Builds the DNS analyzer handler configuration. It takes the HandlerConfiguration node from the
 * repository's DNSAnalyzer definition and appends one except element per hostname of the monitor's
 * DNS configuration to its DiscardDomainNames child. The returned element is the node obtained
 * from the repository, with those additions.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XPathHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DNSBuilder extends GeneralSpecificBuilder{
    private static Logger LOG=LoggerFactory.getLogger(DNSBuilder.class);
    @Override
    public Element buildApplicationAnalyzerHandlerNode(String handlerName, com.evvirex.common.agent.configuration.AgentConfiguration.Monitor monitor, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException,
            ConfigurationTranslationException {

        try{
            // The handlerName argument is not used; the repository is always asked for
            // DNSAnalyzer.
            Element info = agentRepositoryDataGetter.getHandlerConfigurationInfo(monitor,"DNSAnalyzer");
            Element configurationNode = (Element)XPathHelper.evaluateNode("/Handler/HandlerConfiguration", info);
            Element DiscardDomainNamesNode = (Element)XPathHelper.evaluateNode("DiscardDomainNames", configurationNode);
            // The monitor must carry a DNSMonitorConfiguration; any other type makes the cast
            // throw, and the exception is rewrapped below.
            AgentConfiguration.DNSMonitorConfiguration dnsDomainConfiguration = (AgentConfiguration.DNSMonitorConfiguration)monitor.getMonitorConfiguration();
            int length = dnsDomainConfiguration.hostnames.length;
            // For hostnames {a.com, b.com}, two except elements with url a.com and then url b.com
            // are added in array order; an empty array leaves the node unchanged.
            for (int i=0;i<length; i++)
            {
                Element exceptElement = NodeFactory.getInstance().createNode("except");
                exceptElement.setAttribute("url",dnsDomainConfiguration.hostnames[i]);
                XmlConnector.connect(DiscardDomainNamesNode,exceptElement);
            }
            return configurationNode;
        }catch(Exception e){
            throw new ParserException(e);
        }
    }
}
