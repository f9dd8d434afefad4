/*
 * Shared base for agent tuple parsers, holding the agent version and the two configuration sources
 * that a subclass consults while reading. It resolves a wire activity id of 0 to a monitor's
 * general activity, filters virtual ids, and looks up which contextual and monitored attribute ids
 * a message must contain. Lookup failures become TupleMessageException, which propagates and stops
 * the parse. The constructor only stores its arguments, so they must be ready before a subclass
 * starts reading.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IncomingAgentTupleMessageBase extends IncomingTupleMessage {

    private static Logger logger = LoggerFactory.getLogger(IncomingAgentTupleMessageBase.class);

    /**
     * The version selects which attribute configuration applies in both lookups below.
     */
    protected KnownNames.AGENT_VERSION version;
    protected MonitorConfigurationService monitorConfigurationService;
    protected AgentConfigurationManager agentConfigurationManager;

    public IncomingAgentTupleMessageBase(KnownNames.AGENT_VERSION version, AgentConfigurationManager agentConfigurationManager, MonitorConfigurationService monitorConfigurationService) throws IOException, TupleMessageException {
        this.version = version;
        this.agentConfigurationManager =agentConfigurationManager;
        this.monitorConfigurationService = monitorConfigurationService;
    }

    /**
     * if activityId==0 then this is a general activity of the specified monitorId, and the
     * general activity id of that monitor is returned; otherwise activityId is returned as is
     */
    protected int calculateActivityId(int activityId, int monitorId) throws TupleMessageException {
        // A missing general activity throws instead of returning a placeholder, so a tuple for
        // such a monitor aborts construction of IncomingAgentTupleMessage.
        if (activityId == 0) {
            Integer generalActivityId = agentConfigurationManager.getGenActivityIdForMonitorId(monitorId);
            if (generalActivityId == null) {
                throw new TupleMessageException("physicalId:[" + physicalId + "] Unable to find general activity for monitor with id:[" + monitorId + "]. (Probably the monitor is deleted)");
            }
            return generalActivityId;
        } else{
            return activityId;
        }
    }
    
    /**
     * Accepts only positive ids; zero and every negative id are rejected, logged at trace level
     * for -99999 and at info level otherwise.
     */
    protected boolean validateVirtualId(int virtualID) {
        
        // passthrough for virtualID > 0
        if (virtualID > 0)
            return true;
        
        // -99999 - special flag which marks a non provisioned virtual
        if (virtualID == -99999){
            if (logger.isTraceEnabled()){
                logger.trace("rejecting non provisioned virtual " + virtualID + " for agentId " + physicalId);
            }
            return false;
        }

        // Any other case, assuming the ID is invalid, and not processing the tuple
        logger.info("throwing away virtual " + virtualID + " for agentId " + physicalId);
        return false;
    }

    /**
     * return contextual attributes sorted by their attribute id
     * 
     */
    protected SortedSet<Integer> getContextualAttributesForApplicationType(int applicationTypeId) throws TupleMessageException {
        SortedSet<Integer> contextAttrs4ApplicType;
        try {
            // The parser reads contextual values in this set's iteration order, so that order must
            // match the wire order.
            contextAttrs4ApplicType = monitorConfigurationService.getApplicationTypeAttributes(version, applicationTypeId).getContextuals();
        } catch (MonitorConfigurationException e) {
            String message = "physicalId:[" + physicalId + "]applicationTypeId:[" + applicationTypeId + "] unable to get contextual attributes from AttributesPerApplicationType";
            // The error is logged through log4j for the runtime class, then wrapped with the
            // original cause.
            org.apache.log4j.Logger.getLogger(this.getClass()).error(message, e);
            throw new TupleMessageException(message, e);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("getContextualAttributesForApplicationType()::applicationTypeId[{}],contextAttrs4ApplicType[{}]", applicationTypeId, contextAttrs4ApplicType);
        }
        return contextAttrs4ApplicType;
    }

    protected AgentConfigurationActivityMonitoredAttributes getAttributeIdsForActivity(int activityId) throws TupleMessageException {
        AgentConfigurationActivityMonitoredAttributes attributeIdsForActivity = agentConfigurationManager.getAttributeIdsForActivity(activityId, version);
        if (attributeIdsForActivity == null) {
            // Negative ids are named as applications by their absolute value, e.g. -7 is reported
            // as "application 7".
            String problem = activityId < 0 ? "application " + (-activityId) : "activity " + activityId;
            String message = "physicalId:[" + physicalId + "] unable to parse tuple message due to no monitored attributes for " + problem;
            logger.error(message);
            throw new TupleMessageException(message);
        }
        return attributeIdsForActivity;
    }

    /**
     * Checked exception for configuration lookups and schema values that keep a tuple message from
     * being parsed.
     */
    public static class TupleMessageException extends Exception {
        public TupleMessageException(String message) {
            super(message);
        }

        public TupleMessageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
