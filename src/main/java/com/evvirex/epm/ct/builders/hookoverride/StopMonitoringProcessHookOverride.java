/*
 * Edits an agent configuration DOM so that a set of process names is no longer monitored. For each
 * application type element whose numeric id belongs to the relevant types, matching ProcessName
 * entries are removed from its deployers. When that type is HTML and the set holds the IE process
 * name, the HTML hook is also disabled by one of two shared removers, picked by agent version. The
 * default remover deletes the Html and Html64 DeployerInfo nodes; the older-agent remover keeps
 * the Html deployers but switches their inject flags off.
 */
package com.evvirex.epm.ct.builders.hookoverride;

import com.evvirex.common.agent.configuration.StopMonitoringProcessHookConfigurationOverride;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.epm.ct.builders.AgentConfigurationBuilderHelper;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StopMonitoringProcessHookOverride implements HookOverrideAction{

   private static Logger LOG=LoggerFactory.getLogger(StopMonitoringProcessHookOverride.class);
   private KnownNames.AGENT_VERSION agent_version;

   private Set<String> processNames=new HashSet<>();

   /**
    * Ids of StopMonitoringProcessHookConfigurationOverride.RELEVANT_APP_TYPES, filled once at
    * class load so applyHookOverride can check each element's id attribute with a set lookup.
    */
   private static final Set<Integer> RELEVANT_APP_TYPE_IDS=new HashSet<>();
   static {

      for(ApplicationType applicationType : StopMonitoringProcessHookConfigurationOverride.RELEVANT_APP_TYPES){
         RELEVANT_APP_TYPE_IDS.add(applicationType.getID());
      }
   }

   /**
    * Both removers hold no state and are shared by every instance; getHtmlHookRemover chooses
    * between them.
    */
   private static final HtmlHookRemover htmlHookDefaultRemover=new HtmlHookDefaultRemover();
   private static final HtmlHookRemover oldAgentsHtmlHookRemover=new OldAgentsHtmlHookRemover();

   /**
    * The given set is stored by reference, replacing the initial empty set, so later changes by
    * the caller are seen here.
    */
   public StopMonitoringProcessHookOverride(KnownNames.AGENT_VERSION agent_version,Set<String> processNames){
      this.agent_version=agent_version;
      this.processNames=processNames;
   }

   @Override
   public void applyHookOverride(Element agentConfigurationRoot){
      NodeList applicationTypeElements=AgentConfigurationBuilderHelper.getApplicationTypeElements(agentConfigurationRoot);

      for(int appTypeIndex=0;appTypeIndex<applicationTypeElements.getLength();appTypeIndex++){
         Node appTypeElement=applicationTypeElements.item(appTypeIndex);
         String appTypeName=XMLUtil.getAttributeValue(appTypeElement,"name");
         // The id attribute must hold an integer; a non-numeric value makes parseInt throw
         // NumberFormatException, and no later application types are processed.
         Integer appTypeId=Integer.parseInt(XMLUtil.getAttributeValue(appTypeElement,"id"));

         if(RELEVANT_APP_TYPE_IDS.contains(appTypeId)){
            LOG.info("applying hook override for application type [{}]-[{}] with processNames[{}]",appTypeId,appTypeName,processNames);

            // Deployer process filters are pruned for every relevant type, HTML included, before
            // the HTML-specific hook handling.
            removeProcessesFromAppTypeDeployers(appTypeElement);

            //iexplore is special , special hook exist on some agents , some special deployer deployes the inject subprocess stuff
            // for older agents, just disable Html hook deployers !
            if(appTypeId==ApplicationType.HTML.getID()){

               boolean shouldRemoveHtmlHook=processNames.contains(StopMonitoringProcessHookConfigurationOverride.IE_PROCESS_NAME);
               if(shouldRemoveHtmlHook){
                  LOG.info("iexplore  should not be monitored , removing html hook from configuration");

                  getHtmlHookRemover(agent_version).removeHook(appTypeElement);
               }
            }
         }
      }
   }

   private HtmlHookRemover getHtmlHookRemover(KnownNames.AGENT_VERSION agent_version){

      // When VERSION5_5.isBiggerOrEqual(agent_version) is true, the older-agent remover is used;
      // every other version gets the default remover.
      if(KnownNames.AGENT_VERSION.VERSION5_5.isBiggerOrEqual(agent_version)){
         return oldAgentsHtmlHookRemover;
      }

      return htmlHookDefaultRemover;
   }

   private void removeProcessesFromAppTypeDeployers(Node appTypeElement){
      // The path is relative to the application type element, so only this type's deployer
      // ProcessName entries are examined.
      NodeList appTypeProcessNames=XPathHelper.evaluateNodeList("Deployers/DeployerInfo/DeploymentConfiguration/ProcessNames/ProcessName",appTypeElement);
      if(appTypeProcessNames!=null){

         for(int processNameIndex=0;processNameIndex<appTypeProcessNames.getLength();processNameIndex++){
            Node processNameElement=appTypeProcessNames.item(processNameIndex);

            String processName=XMLUtil.getAttributeValue(processNameElement,"value");
            // The attribute value is lowercased before the lookup, so a match needs the set to
            // hold the lowercase spelling: the value Notepad.exe matches only if processNames
            // contains notepad.exe.
            if(processNames.contains(processName.toLowerCase())){
               LOG.info("filter process name found [{}] removing process from deployer section",processName);
               //there is a match , remove the filter !
               processNameElement.getParentNode().removeChild(processNameElement);
            }
         }
      }
   }

   @Override
   public String toString(){
      return "StopMonitoringProcessHookOverride{"+
            "processNames="+processNames+
            "} ";
   }

   private static class HtmlHookDefaultRemover implements HtmlHookRemover{

      @Override
      public void removeHook(Node appTypeElement){

         //remove the special deployers which deploy html hook
         removeNode("//DeployerInfo[@name='Html']",appTypeElement);
         removeNode("//DeployerInfo[@name='Html64']",appTypeElement);
      }

      private void removeNode(String expression,Node rootNode){

         Node htmlNode=XPathHelper.evaluateNode(expression,rootNode);
         // A null result means there is no such deployer, and nothing is removed.
         if(htmlNode!=null){
            LOG.info("removing node [{}]",expression);
            htmlNode.getParentNode().removeChild(htmlNode);
         }
      }

   }

   private static class OldAgentsHtmlHookRemover implements HtmlHookRemover{

      @Override
      public void removeHook(Node appTypeElement){
         // Works on the whole owner document, not only appTypeElement, so every Html deployer
         // Configuration in the configuration is changed.
         Document document=appTypeElement.getOwnerDocument();
         Element root=document.getDocumentElement();

         NodeList deployerNodes=XPathHelper.evaluateNodeList("//Deployer[@deployerHandlerName='Html']/Configuration",root);

         LOG.info("found [{}] Html deployers , setting attributes values",deployerNodes.getLength());
         for(int i=0;i<deployerNodes.getLength();i++){
            Element deployerNode=(Element)deployerNodes.item(i);

            // The deployer stays in place but is told not to inject the hook and to uninject it,
            // instead of being deleted.
            deployerNode.setAttribute("shouldInjectHook","false");
            deployerNode.setAttribute("shouldUninjectHook","true");

            LOG.info("set Html deployer to [{}]",XMLUtil.toString(deployerNode));
         }

      }
   }

   /**
    * Common interface of the two removers; removeHook receives the HTML application type element.
    */
   interface HtmlHookRemover{
      void removeHook(Node appTypeElement);
   }
}
