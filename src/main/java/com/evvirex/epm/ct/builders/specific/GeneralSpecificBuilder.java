/*
 * Default SpecificBuilder that specific builders extend, overriding only what they need. Its
 * methods fall into three groups. Some do nothing or return null. The handler, filter, tuple and
 * transaction builders return an empty HandlerConfiguration element from
 * EmptyHandlerConfigurationBuilder. The parameters and literals builders construct small elements
 * of their own. Where an interface method does not declare ParserConfigurationException, that
 * exception is rewrapped as ParserException.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.epm.ct.ConfigurationTranslationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.builders.SpecificBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GeneralSpecificBuilder implements SpecificBuilder{
   private static Logger LOG=LoggerFactory.getLogger(GeneralSpecificBuilder.class);

   @Override
   public void buildDeployers(Element applicationTypeNode,List<AgentConfiguration.Monitor> monitors,AgentRepositoryDataGetter agentRepositoryDataGetter){

   }

   @Override
   public IAttributeConfigurationBuilder getApplicationAttributeConfigurationBuilder(AgentConfiguration.Monitor monitor){
      // By default there is no attribute configuration builder for any monitor.
      return null;
   }

   @Override
   public Element buildActivitiesCommonRule(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException{
      // A null return here means this default adds no common rule element. The same holds for
      // buildPattern and the threading, frequency, reporting frequency and
      // invoke-when-not-reporting builders. BootProfilerBuilder, for example, overrides
      // buildPattern.
      return null;
   }

   @Override
   public Element buildPattern(AgentConfiguration.ActivityConfiguration domainConfiguration,AgentConfiguration.Activity activity)throws ParserException, ParserConfigurationException, ConfigurationTranslationException{
      return null;
   }

   @Override
   public Element buildTransactionHandlerNode(AgentConfiguration.Activity activity,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         // A ParserConfigurationException from node creation is rewrapped because this method does
         // not declare it; the same pattern repeats in the handler, filter and tuple builders
         // below.
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationParametersNode(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter,Element dataAquisitionElement,Element typeElement,NodeList commonApplicationParameters)throws ParserException, ParserConfigurationException{
      // A Parameters element is built only when common parameters exist; a null or empty list
      // gives null, not an empty element. With three parameter nodes, all three are attached in
      // order under one Parameters element.
      if(commonApplicationParameters!=null&&commonApplicationParameters.getLength()!=0){
         Element parametersNode=NodeFactory.getInstance().createNode("Parameters");

         for(int i=0;i<commonApplicationParameters.getLength();i++){
            // Each item is cast to Element, so the list must hold only element nodes; the monitor,
            // repository and element arguments are not used.
            XmlConnector.connect(parametersNode,(Element)commonApplicationParameters.item(i));
         }
         return parametersNode;
      }
      return null;
   }

   @Override
   public Element buildApplicationThreadingNode(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter,Element defaultThreadingElement)throws ParserException, ParserConfigurationException{
      return null;
   }

   @Override
   public Element buildApplicationFrequencyNode(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ParserConfigurationException{
      return null;
   }

   @Override
   public Element buildApplicationReportingFrequencyNode(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ParserConfigurationException{
      return null;
   }

   @Override
   public Element buildApplicationInvokeWhenNotReporting(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ParserConfigurationException{
      return null;
   }

   @Override
   public Element buildApplicationAnalyzerHandlerNode(String handlerName,AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationAnalyzerFilterNode(String filterName,AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationTypeTupleNode(AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationTypeAnalyzerHandlerNode(String handlerName,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationTypeAnalyzerFilterNode(String filterName,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      try{
         return EmptyHandlerConfigurationBuilder.getInstance().buildNode();
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }
   }

   @Override
   public Element buildApplicationLiteralNode(AgentConfiguration.Monitor monitor,AgentRepositoryDataGetter agentRepositoryDataGetter)throws ParserException, ConfigurationTranslationException{
      // The monitor and repository are not used; every call gives an empty Literals element.
      return buildEmptyApplicationLiteralNode();
   }

   private Element buildEmptyApplicationLiteralNode()throws ParserException{
      try{
         Element litralsElement=NodeFactory.getInstance().createNode("Literals");
         Document retDoc=XMLUtil.createEmptyDocument();
         // importNode makes a deep copy owned by retDoc, and that copy, not litralsElement, is
         // appended as retDoc's root and returned.
         Element ret=(Element)retDoc.importNode(litralsElement,true);
         retDoc.appendChild(ret);
         return ret;
      }catch(ParserConfigurationException e){
         throw new ParserException(e);
      }

   }

}
