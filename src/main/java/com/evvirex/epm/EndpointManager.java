/*
 * Runs the endpoint manager as a platform component: setContext takes the machine identity, picks
 * a Spring profile, resolves a display alias and builds a REST URL locator from the GR slave, and
 * start pulls the configurator, statistics, resource manager, comm handler and event manager from
 * a shared bean factory, starts their threads and subscribes to the async event bus. Each
 * subscribed handler turns an incoming service message into an internal event and passes it to the
 * event manager. getStatus folds the component's own status together with agent health and any
 * stop request from the services. The handlers and stop use eventManager, which only start
 * assigns, so they rely on start having run first.
 */
package com.evvirex.epm;

import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.messages.control.AgentControlMessageBase;
import com.evvirex.common.messages.control.AgentListFilesMessage;
import com.evvirex.common.messages.control.AgentLogConfigChangeMessage;
import com.evvirex.common.messages.control.AgentLogUploadMessage;
import com.evvirex.common.messages.control.AgentShutdownMessage;
import com.evvirex.common.messages.control.AgentStartMessage;
import com.evvirex.common.messages.control.AgentStopMessage;
import com.evvirex.common.messages.control.AgentUploadFilesMessage;
import com.evvirex.common.messages.control.RedirectEndpointMessage;
import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.common.messages.sm.StatusReport;
import com.evvirex.common.model.sysconfig.configuration.EpmAliasCollection;
import com.evvirex.common.model.sysconfig.configuration.EpmAliasInfo;
import com.evvirex.common.resturls.RestUrlLocator;
import com.evvirex.configuration.EpmOperationMode;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.core.AgentHealthMonitor;
import com.evvirex.epm.core.Configurator;
import com.evvirex.epm.core.GRConfigurator;
import com.evvirex.epm.core.ResourceManagerInterface;
import com.evvirex.epm.core.Statistics;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.epm.events.AgentListFilesEvent;
import com.evvirex.epm.events.AgentLogConfigChangeEvent;
import com.evvirex.epm.events.AgentPermanentShutdownEvent;
import com.evvirex.epm.events.AgentRedirectRequestEvent;
import com.evvirex.epm.events.AgentStartEvent;
import com.evvirex.epm.events.AgentStartLogUploadEvent;
import com.evvirex.epm.events.AgentStopEvent;
import com.evvirex.epm.events.AgentUploadFilesEvent;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.epm.events.NewConfigurationEvent;
import com.evvirex.epm.events.NewEPConfigParamEvent;
import com.evvirex.epm.tcpagent.comm.CachingPool;
import com.evvirex.system.common.PrivacyUtil;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.gr.jcr.om.GRMappingLoader;
import com.evvirex.system.gr.jcr.om.GRResolverSlave;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.platforminvoker.Component;
import com.evvirex.system.platforminvoker.ComponentContext;
import com.evvirex.system.platforminvoker.ComponentError;
import com.evvirex.system.platforminvoker.GrSlaveStaticHolder;
import com.evvirex.system.platforminvoker.SpringProfile;
import com.evvirex.system.platforminvoker.SpringProfileManager;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

public class EndpointManager implements Component
{
	private static final Logger logger = LoggerFactory.getLogger(EndpointManager.class);

	/**
	 * Created in the constructor rather than in start, so callers of getOutgoingMessageQueue get
	 * the same unbounded queue whether or not start has run.
	 */
	private LinkedBlockingQueue<OutgoingMessage> outgoingMessageQueue;
	private GRConfigurator configurator;
	/**
	 * Stays null until start assigns the bean, so before start the deprecated getter returns null
	 * and stop fails here and ends in ComponentError.
	 */
	private ResourceManagerInterface resourceManagerInterface = null;
	private AsyncCommHandler asyncCommHandler;
	private EventManager eventManager;
	private AgentConfigurationManager agentConfigurationManager;
    private String ciid;
	private String alias;
	private IGRSlave globalRepository;
	private ComponentContext ctx;
	private Statistics statistics;

	/**
	 * Moves to RUNNING at the top of start and back to STOPPED when start fails or stop runs;
	 * getStatus reports RUNNING only after extra health checks.
	 */
	private Component.Status status = Component.Status.STOPPED;
	/**
	 * The default instance lets getPrivacyUtil return non-null before start; start replaces it
	 * with the bean from the application context.
	 */
	private PrivacyUtil privacyUtil = new PrivacyUtil();


	/**
	 * Set by a STOPPED status report; only setEpmServicesRequestStop clears it, and while it is
	 * true getStatus reports STOPPED whatever the real state.
	 */
	private boolean epmServicesRequestStop = false;
	private RestUrlLocator managementRestUrlLocator;

	/**
	 * Published by setContext, so getInstance returns null until a context is set, and the
	 * component that last received a context replaces any earlier one.
	 */
	private static EndpointManager instance;

	/**
	 * Only start assigns it in this class (to true); getStatus requires it together with agent
	 * health before reporting RUNNING.
	 */
	private boolean mdgIsHealthyOrNotExist = true;

	public EndpointManager()
	{
		logger.info("construction of EndpointManager started");
		outgoingMessageQueue = new LinkedBlockingQueue<>();
		logger.info("construction of EndpointManager ended");
	}

	/**
	 * Standalone entry point that calls start without setContext, so ctx, ciid, alias and the
	 * static instance stay unset; a start failure is logged here instead of being rethrown.
	 */
	public static void main(String[] args)
	{
		try
		{

			// Set up a basic console logging configuration
			BasicConfigurator.configure();

			EndpointManager epm = new EndpointManager();
			epm.start();

		}
		catch (Exception e)
		{
			// log any exception and exit.
			logger.error("error in main", e);
		}
	}

	public static EndpointManager getInstance() {
		return instance;
	}

	public LinkedBlockingQueue<OutgoingMessage> getOutgoingMessageQueue()
	{
		return outgoingMessageQueue;
	}

	public Configurator getConfigurator()
	{
		return configurator;
	}

	@Deprecated
	public ResourceManagerInterface getResourceManagerInterface()
	{
		return resourceManagerInterface;
	}

	public AsyncCommHandler getAsyncCommHandler()
	{
		return asyncCommHandler;
	}

	public EventManager getEventManager()
	{
		return eventManager;
	}

	@Override
	public IncomingMessageConsumer getIncomingMessageConsumer()
	{
		return eventManager;
	}

	@Override
	public void setContext(ComponentContext ctx)
	{
		// ciid and globalRepository are assigned first because loadAlias falls back to ciid and
		// the locator built below wraps the same repository.
		this.ctx = ctx;
        ciid = ctx.getCiid();

		globalRepository= GrSlaveStaticHolder.getGrSlave();

        addProfile();

        loadAlias();

		// The static instance is published only after the alias has been resolved, so getAlias on
		// it is already filled in.
		instance = this;

		this.managementRestUrlLocator = new RestUrlLocator();
		this.managementRestUrlLocator.setLoader(new GRMappingLoader(new GRResolverSlave(globalRepository)));
	}

	public RestUrlLocator getRestUrlLocator() {
		return managementRestUrlLocator;
	}

    /**
     * The node path is built from the machine id as the existing comment shows, and the stored
     * integer is used as an ordinal of EpmOperationMode, so 0 is its first constant; only MOBILE
     * turns on the EPM_MOBILE profile, and a missing value leaves the profiles as they are.
     */
    private void addProfile() {
        Integer machineId = ctx.getMachineId();
        // A null machine id formats as "null", giving "evvirex.epm.epmnull". For machine 3 the
        // path is "evvirex.epm.epm3".
        String path = String.format("evvirex.epm.epm%d", machineId);
        final Integer opMode = (Integer) GrSlaveStaticHolder.getGrSlave().queryValue(path,
                "epm_operation_mode", false);
        if (opMode != null) {
            // An integer outside the enum's range throws ArrayIndexOutOfBoundsException, which
            // escapes from setContext.
            EpmOperationMode epmOperationMode = EpmOperationMode.values()[opMode];
            if (epmOperationMode == EpmOperationMode.MOBILE) {
                SpringProfileManager.instance().profile(SpringProfile.EPM_MOBILE);
            }
        }
    }

    /**
     * Scans the GR alias collection for the first entry whose machine id equals this context's and
     * returns as soon as it finds one; an empty collection, no match or any load error falls
     * through to the warning and uses ciid as the alias.
     */
    private void loadAlias() {
        //read EPM Alias from the GR
        GRMappingLoader loader = new GRMappingLoader(new GRResolverSlave(globalRepository));
        try {
            EpmAliasCollection aliasCollection = loader.load("/evvirex/epm/epmAlias", EpmAliasCollection.class);
            for (EpmAliasInfo epmAliasInfo : aliasCollection.getEpmAliasCollection()) {
                // equals is called on the entry's id, so an entry with a null id throws, the catch
                // below logs it, and the alias falls back to ciid.
                if (epmAliasInfo.getMachineId().equals(ctx.getMachineId())) {
                    alias = epmAliasInfo.getEpmAlias();
                    return;
                }
            }
        } catch (Exception e) {
            logger.error("error loadAlias", e);
        }
        logger.warn("Alias for ciID='" + ciid + "' not found. Using the component ID instead.");
        alias = ciid;
    }

    public ComponentContext getContext(){
        return ctx;
    }

	@Subscribe
	public void handleGetEpConfigParamsMessage(GetEpConfigParamsMessage.Response response)
	{
		// The parameters are cast to the Windows type, so a response carrying any other params
		// type throws ClassCastException in this subscriber.
		NewEPConfigParamEvent configParamEvent = new NewEPConfigParamEvent((WindowsEpConfigParams) response.getEpConfigParams());
		getEventManager().handle(configParamEvent);
	}

	@Subscribe
	public void handlePublishNewAgentConfiguration(PublishNewAgentConfigurationMessage msg)
	{
		logger.trace("Enter handlePublishNewAgentConfiguration()::");

		getEventManager().handle(new NewConfigurationEvent(msg));
	}

	@Subscribe
	public void handleStatusReport(StatusReport statusReport) {
		// Only a STOPPED report matters, compared case-insensitively against the enum name; any
		// other status is ignored, and a null status throws.
		if (statusReport.status.equalsIgnoreCase(Status.STOPPED.name())) {
			logger.info("recieved status report of STOPPED from the epm services. This will result in the EPM's restart");
			setEpmServicesRequestStop(true);
		}
	}

	@Subscribe
    public void handleAgentControlMessage(AgentControlMessageBase event)
    {
        // Dispatches by concrete message type to the matching event, keyed by the endpoint id; the
        // first matching branch wins, and a control message of any type not listed here is dropped
        // without logging.
        if (event instanceof AgentShutdownMessage) {
            AgentShutdownMessage shutdownMessage = (AgentShutdownMessage) event;
            eventManager.handle(new AgentPermanentShutdownEvent(shutdownMessage.getEndpointID()));
        }
        else if (event instanceof AgentStopMessage) {
            AgentStopMessage agentStopMessage = (AgentStopMessage) event;
            eventManager.handle(new AgentStopEvent(agentStopMessage.getEndpointID(), AgentStopEvent.StopRequester.Server));
        }
        else if (event instanceof AgentStartMessage) {
            AgentStartMessage agentStartMessage = (AgentStartMessage) event;
            eventManager.handle(new AgentStartEvent(agentStartMessage.getEndpointID()));
        }
        else if (event instanceof AgentLogConfigChangeMessage) {
        	AgentLogConfigChangeMessage agentLogConfigChangeMessage =  (AgentLogConfigChangeMessage)event;
            	eventManager.handle(new AgentLogConfigChangeEvent(agentLogConfigChangeMessage.getEndpointID(), agentLogConfigChangeMessage.newLogConfig));
        }

        else if (event instanceof AgentLogUploadMessage) {
        	AgentLogUploadMessage agentLogUploadMessage =  (AgentLogUploadMessage)event;
            eventManager.handle(new AgentStartLogUploadEvent(agentLogUploadMessage.getEndpointID()));
        }

		else if (event instanceof AgentListFilesMessage) {
			AgentListFilesMessage agentListFilesMessage =  (AgentListFilesMessage)event;
			eventManager.handle(new AgentListFilesEvent(agentListFilesMessage.getEndpointID()));
		}

		else if (event instanceof AgentUploadFilesMessage) {
			AgentUploadFilesMessage agentUploadFilesMessage =  (AgentUploadFilesMessage)event;
			eventManager.handle(new AgentUploadFilesEvent(agentUploadFilesMessage.getEndpointID(), agentUploadFilesMessage.getFilesList()));
		}

		else if (event instanceof RedirectEndpointMessage) {
			RedirectEndpointMessage message = (RedirectEndpointMessage)event;
			// A redirect is acted on only when its source ciid equals this component's ciid;
			// redirects naming another source are ignored.
			if (getContext().getCiid().equals(message.fromCiid)) {
				eventManager.handle(new AgentRedirectRequestEvent(message.endpointId, message.toEpmId));
			}
		}
    }

	@Override
	public void start() throws ComponentError
	{
		// Beans are fetched in dependency order: CachingPool is initialised from the
		// configurator's buffer limit and the statistics bean, so both must already be loaded. The
		// bus registration comes before the worker threads start, and the mdg and vdi contexts are
		// loaded last; any exception sets STOPPED and is rethrown as ComponentError.
		try
		{
			logger.info("EPM starting...");

			status = Component.Status.RUNNING;
			// ContextSingletonBeanFactoryLocator shares each named context across callers, so
			// other lookups of the same name get this same factory.
			BeanFactory epmApplicationContext = ContextSingletonBeanFactoryLocator.getInstance().
					useBeanFactory("epmApplicationContext").getFactory();

			configurator = epmApplicationContext.getBean("epmConfigurator", GRConfigurator.class);
			privacyUtil = epmApplicationContext.getBean("privacyUtil", PrivacyUtil.class);

            statistics = epmApplicationContext.getBean("epmStatistics", Statistics.class);

			CachingPool.getInstance().init(configurator.getMaxBuffersAllowed(),statistics);

			resourceManagerInterface = epmApplicationContext.getBean("resourceManagerInterface", ResourceManagerInterface.class);

			asyncCommHandler = epmApplicationContext.getBean("epmAsyncCommHandler", AsyncCommHandler.class);
			eventManager = epmApplicationContext.getBean("eventManager", EventManager.class);

			EventBus epmAsyncEventBus = epmApplicationContext.getBean("epmAsyncEventBus", EventBus.class);
			// Registering makes the @Subscribe handlers in this class receive messages posted on
			// the async bus.
			epmAsyncEventBus.register(this);

			// resource manager starts
			Thread resourceManagerThread = new Thread(resourceManagerInterface, resourceManagerInterface.getClass().getSimpleName());
			resourceManagerThread.start();

			// event manager starts
			Thread eventManagerThread = new Thread(eventManager, eventManager.getClass().getSimpleName());
			eventManagerThread.start();

			mdgIsHealthyOrNotExist = true;

            /*
             * Agent Configuration Manager
             */
            agentConfigurationManager = epmApplicationContext.getBean("epmAgentConfigurationManager",
                    AgentConfigurationManager.class);

			// Called as well as running the event manager on its own thread above.
			eventManager.start();

			// load the mdg application context
			ContextSingletonBeanFactoryLocator.getInstance().
					useBeanFactory("mdgApplicationContext").getFactory();

			// load the vdi application context
			ContextSingletonBeanFactoryLocator.getInstance().
					useBeanFactory("vdiApplicationContext").getFactory();

			logger.info("EPM started");

		}
		catch (Exception e)
		{
			status = Component.Status.STOPPED;
			throw new ComponentError("error creating EndpointManager", e);
		}
	}

	@Override
	public boolean stop() throws ComponentError
	{
		logger.info("EPM stopping");
		try
		{
			// Asks the event manager, resource manager and configurator to stop in turn and does
			// not wait for their threads; any Throwable still leaves the status STOPPED before it
			// is rethrown as ComponentError.
			eventManager.pleaseStop();

			resourceManagerInterface.pleaseStop();

			configurator.pleaseStop();

			resourceManagerInterface.pleaseStop();

			status = Component.Status.STOPPED;
			logger.info("EPM stopped");
			return true;

		}
		catch(Throwable t)
		{
			logger.error("error stopping EPM. moving to STOPPED status", t);
			status = Component.Status.STOPPED;
			throw new ComponentError("stop failed", t);			
		}

	}

	@Override
	public boolean stop(long milliseconds) throws ComponentError
	{
		// The timeout is ignored, and the call behaves exactly like stop().
		return stop();
	}

	@Override
	public Component.Status getStatus() throws ComponentError
	{
		// A stop request from the services overrides everything else, so the platform sees STOPPED
		// even while the component runs.
		if (this.epmServicesRequestStop)
		{
			logger.info("reporting STOPPED status for forced restart due to server restart");
			return Status.STOPPED;
		}

		if (status == Component.Status.RUNNING)
		{
			// For example, with status RUNNING but an unhealthy agent monitor this reports
			// STOPPED; a status that is not RUNNING is returned as it is.
			if (AgentHealthMonitor.getMonitor().isHealthy() && mdgIsHealthyOrNotExist)
			{
				return Status.RUNNING;
			}
			return Status.STOPPED;
		}
		else
		{
			return status;
		}

	}

	@Override
	public Component.Status getShutdownStatus() throws ComponentError
	{
		// Uses the same computation as getStatus, including the forced STOPPED after a services
		// stop request.
		return getStatus();
	}

	@Override
	public void kill() throws ComponentError
	{
		logger.info("killing EPM...");
		// Killing is a logged stop, so it throws the same ComponentError when stopping fails.
		stop();
		logger.info("EPM killed");
	}

	public String getAlias() {
		return alias;
	}

	public void setEpmServicesRequestStop(boolean epmServicesRequestStop)
	{
		this.epmServicesRequestStop = epmServicesRequestStop;
	}

	public AgentConfigurationManager getAgentConfigurationManager()
	{
		return agentConfigurationManager;
	}

	public PrivacyUtil getPrivacyUtil()
	{
		return privacyUtil;
	}

}
