/*
 * Manages one vCenter connection and the monitoring built on it. start() stores the connection and
 * DC configurations and calls connect(), which logs in through a ServiceInstance and builds one
 * host filter and one all-VM filter per configured inventory path, plus an initially empty filter
 * of interesting guests. When createCollectors() runs, it wires attribute and counter collectors
 * to those filters and schedules two fixed-delay tasks that do work only while the state is
 * MONITORING. Endpoint connection events from the EventBus move guests in and out of the
 * interesting filter through GuestInventory. Public lifecycle methods serialize on one reentrant
 * lock, and stop() tears everything down in reverse before logging out.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.fsm.StateMachineContext;
import com.evvirex.common.model.sysconfig.configuration.VCenterConfig;
import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.resources.exceptions.EvvirexInternalNonRollbackException;
import com.evvirex.system.common.EncryptUtil;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.ScheduledEvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.vdi.vcenter.EndpointRepository;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.config.DCConfiguration;
import com.evvirex.vdi.vcenter.config.InvalidFilterPathException;
import com.evvirex.vdi.vcenter.dc.attributes.AttributeCollector;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractor;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractorFactory;
import com.evvirex.vdi.vcenter.dc.counters.CountersCollector;
import com.evvirex.vdi.vcenter.dc.counters.CountersMetaData;
import com.evvirex.vdi.vcenter.dc.filters.Filter;
import com.evvirex.vdi.vcenter.dc.filters.InventoryFilter;
import com.evvirex.vdi.vcenter.dc.filters.ListFilter;
import com.evvirex.vdi.vcenter.dc.fsm.StateMachine;
import com.evvirex.vdi.vcenter.dc.fsm.StateMachineFactory;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.stats.TrafficStatsManager;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * VCenterContext - Acts as the external interface to work with vCenter
 * Serves as the wrapper for filters , collectors and the main flows of establishing connection, creating and clearing
 * up relationship with collectors and filters , tasks also holds the internal cache of the guest environment maintained
 * in vCenter
 */
public class VCenterContext implements IStatsReporter , StateMachineContext<VCenterContextState> {

    private final static Logger LOGGER = LoggerFactory.getLogger(VCenterContext.class);
    /**
     * Public logger handed to the stats registry in init(), so periodic report() output goes to
     * this named category rather than the class logger.
     */
    public static final Logger VDI_STATS_LOGGER = LoggerFactory.getLogger("com.evvirex.vdi_statistics");

    /**
     * The two first runs are staggered: attributes 10 s and counters 20 s after scheduling. Later
     * runs follow the periods from the connection configuration.
     */
    private static final int MONITOR_ATTRIBUTE_TASK_INITIAL_DELAY_IN_SEC = 10;
    private static final int COLLECT_COUNTERS_TASK_INITIAL_DELAY_IN_SEC = 20;

    /**
     * Carries endpoint status events to handleEndpointConnectionStatusUpdate once startMonitoring
     * registers this object, and is also passed to every observer and counter processor built
     * here.
     */
    private EventBus eventBus;
    /**
     * Null until start(), which is why getName() falls back to "". connect() compares its argument
     * against this with equals(), so replacing it in updateConnectionConfiguration invalidates
     * pending connect requests built from the old value.
     */
    private VCenterConfig.VCenterConnection connectionConfiguration;
    /**
     * Read only when collectors and observers are built, so a replacement takes effect the next
     * time createCollectors() runs.
     */
    private DCConfiguration dcConfiguration;
    /**
     * Replaced on every login. Filters, collectors, observers and GuestInventory all use the
     * instance current at the time they were built or called.
     */
    private ServiceInstance si;
    private AttributeCollector attributesCollector;

    private CountersMetaData countersMetaData;
    private CountersCollector countersCollector;

    /**
     * Null means not scheduled. The start methods schedule only when null, and the cancel methods
     * reset to null so a later start can schedule again.
     */
    private ScheduledEvvirexTask counterCollectorTask;
    private ScheduledEvvirexTask monitorAttributesTask;
    /**
     * Returned by both scheduled tasks from getTimeout, converted into whatever unit the scheduler
     * asks for; 30 requested in milliseconds gives 30000.
     */
    private int monitoringTaskTimeoutInSec;

    /**
     * Filled in step by createFilters(), one entry in each list per host path from the same
     * container. Both lists are cleared by stop().
     */
    private List<Filter> hostFilters = new ArrayList<>();
    private List<Filter> allGuestsFilters = new ArrayList<>();

    /**
     * Holds only the VMs whose endpoint is connected. GuestInventory adds and removes entries, and
     * the counters collector gathers VM counters only from this filter.
     */
    private ListFilter interestingGuestsFilter;

    private Scheduler scheduler;
    private ValueExtractorFactory valueExtractorFactory;

    private EndpointRepository endpointRepository;
    private TrafficStatsManager trafficStatsManager;
    private StateMachine stateMachine;
    private StatsReporterRegistry statsReporterRegistry;

    /**
     * connect() acts only in INITIALIZING, and the scheduled tasks and endpoint handler act only
     * in MONITORING.
     */
    private VCenterContextState vCenterContextState = VCenterContextState.INITIALIZING;

    private GuestInventory guestInventory = new GuestInventory();

    /**
     * Only stored and exposed here; nothing in this class changes it.
     */
    private int loginFailureCounter;

    /**
     * Reentrant because public methods nest on the same thread: start calls connect, destroy and
     * restart call stop, and each takes the lock again. Every acquire must be matched by exactly
     * one release.
     */
    private ReentrantLock lock = new ReentrantLock();

    @Required
    public void setMonitoringTaskTimeoutInSec(int monitoringTaskTimeoutInSec) {
        this.monitoringTaskTimeoutInSec = monitoringTaskTimeoutInSec;
    }

    @Required
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The state machine is taken from the factory once at injection. Every lifecycle and task
     * event of this context is reported to it.
     */
    @Required
    public void setTransactionObserverFactory(StateMachineFactory stateMachineFactory) {
        this.stateMachine = stateMachineFactory.getStateMachine();
    }

    @Required
    public void setStatsManager(StatsReporterRegistry statsReporterRegistry) {
        this.statsReporterRegistry = statsReporterRegistry;
    }

    @Required
    public void setValueExtractorFactory(ValueExtractorFactory valueExtractorFactory) {
        this.valueExtractorFactory = valueExtractorFactory;
    }

    @Required
    public void setTrafficStatsManager(TrafficStatsManager trafficStatsManager) {
        this.trafficStatsManager = trafficStatsManager;
    }

    @Required
    public void setEndpointRepository(EndpointRepository endpointRepository) {
        this.endpointRepository = endpointRepository;
    }

    @Required
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Registers this context to have report() called every 5 minutes, with output written to
     * VDI_STATS_LOGGER. destroy() removes the registration.
     */
    public void init() {
        statsReporterRegistry.registerReporter(this,5,TimeUnit.MINUTES,VDI_STATS_LOGGER);
    }

    @Override
    public VCenterContextState getState() {
        return vCenterContextState;
    }

    public TrafficStatsManager getTrafficStatsManager() {
        return trafficStatsManager;
    }

    @Override
    public void setState(VCenterContextState state) {
        // The field is written here without taking the lock, so callers such as the scheduled
        // tasks read it outside any lock.
        logInfo("setState():: {}" , state);
        this.vCenterContextState = state;
    }

    public String getName(){
        return connectionConfiguration!=null ? connectionConfiguration.getName() : "";
    }

    @Override
    public String toString() {
        return "VCenterContext{" +
                "name=" + getName() +
                ", vCenterContextState=" + vCenterContextState +
                '}';
    }

    public String getContextDescription(){
        // Gives the prefix added to every log line, for example "[vc1-MONITORING]" for a context
        // named vc1 in state MONITORING.
        return "["+getName()+"-"+vCenterContextState+"]";
    }

    private void logInfo(String msg){
        logInfo(msg,null);
    }

    /**
     * Passing null for missing arguments lets the single three-argument form serve all message
     * shapes; null arguments simply leave no value for unused placeholders.
     */
    private void logInfo(String msg,Object arg1){
        logInfo(msg,arg1,null);
    }

    private void logInfo(String msg,Object arg1,Object arg2){
        LOGGER.info(getContextDescription()+" "+msg,arg1,arg2);
    }

    private void logErr(String msg,Exception e){
        LOGGER.error(getContextDescription()+" "+msg,e);
    }

    private void logDebug(String msg,Object arg1,Object arg2){
        LOGGER.debug(getContextDescription()+" "+msg,arg1,arg2);
    }

    @Override
    public StatsReport report() {
        StringBuilder sb = new StringBuilder("VCenter Monitor State:" + vCenterContextState);
        sb.append("\n------------------------------------------------------------------------------------------------------------\n");
        sb.append(trafficStatsManager.getStatsReport());
        sb.append("------------------------------------------------------------------------------------------------------------\n\n");

        if(countersCollector != null) {
            CountersCollector.CounterCollectionStats counterCollectionStats = countersCollector.getCollectionStats();
            sb.append("Last Counter Collection : Timestamp:").append(new Date(counterCollectionStats.getStatsCollectionTimestamp())).append("\n");
            sb.append("Last Counter Collection : Num Of Host[");
            sb.append(counterCollectionStats.getNumOfHosts());
            sb.append("], Num of Counters[");
            sb.append(counterCollectionStats.getNumOfHostCounters());
            sb.append("]\n");
            sb.append("Last Counter Collection : Num Of Guest VM[");
            sb.append(counterCollectionStats.getNumOfGustVMs()    );
            sb.append("], Num of Counters[");
            sb.append(counterCollectionStats.getNumOfGuestVMCounters());
            sb.append("]\n");
        }else{
            sb.append("Last Counter Collection : Not Available Yet");
        }
        return new StatsReport("VCenter ["+connectionConfiguration.getName() +"] Traffic Statistics",sb.toString());
    }

    public int getLoginFailureCounter() {
        return loginFailureCounter;
    }

    public void setLoginFailureCounter(int loginFailureCounter) {
        this.loginFailureCounter = loginFailureCounter;
    }

    /**
     * Failures are logged and swallowed, so stop() still reaches releaseLock() in its finally
     * block even when the server is unreachable.
     */
    private void logout(){
        logInfo("Enter logout()::");
        if(si != null) {
            try {
                si.getServerConnection().logout();
            } catch (Exception e) {
                LOGGER.error("faile to logout",e);
            }
        }
        logInfo("Exit logout()::");
    }

    /**
     * Registers on the bus before scheduling, so endpoint events are accepted as soon as the state
     * allows them. Both start calls are no-ops for tasks that already exist.
     */
    private void startMonitoring(){
        logInfo("Enter startMonitoring()::");
        eventBus.register(this);
        startAttributeMonitoring();
        startCounterCollecting();
        logInfo("Exit startMonitoring()::");
    }

    private void startCounterCollecting(){
        logInfo("Enter startCounterCollecting()::");
        if(counterCollectorTask == null) {
            // Fixed delay means each run starts the counters period after the previous run ends,
            // so a slow collection pushes back later runs rather than overlapping them.
            counterCollectorTask = scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "vCenterContext-[" + getName() + "]-CollecteCounters", Level.INFO) {
                @Override
                public void run_internal() {
                    collectCounters();
                }

                @Override
                protected long getTimeout(TimeUnit unit) {
                    return unit.convert(monitoringTaskTimeoutInSec, TimeUnit.SECONDS);
                }
            }, COLLECT_COUNTERS_TASK_INITIAL_DELAY_IN_SEC, connectionConfiguration.getCountersCheckPeriodInSeconds(), TimeUnit.SECONDS);
        }else{
            logInfo("counterCollectorTask already started, skipping start");
        }
        logInfo("Exit startCounterCollecting()::");
    }

    /**
     * Checks both tasks independently, so one call can report both failures. Each unhealthy task
     * is turned into a synthetic RuntimeException and passed to the matching state machine failure
     * event, the same path a thrown collection error takes.
     */
    public void checkMonitoringTasksHealth(){
        if(shouldRunMonitoringTask()){
            boolean monitorAttributeTaskHealthy = ScheduledEvvirexTask.Status.HEALTHY.equals(monitorAttributesTask.getStatus());
            logInfo("monitorAttributeTaskHealthy [{}]",monitorAttributeTaskHealthy);
            if(!monitorAttributeTaskHealthy){
                stateMachine.onCollectAttributesFail(this,new RuntimeException("monitorAttributesTask for "+getContextDescription()+" not healthy"));
            }
            boolean counterCollectorTaskTaskHealthy = ScheduledEvvirexTask.Status.HEALTHY.equals(counterCollectorTask.getStatus());
            logInfo("counterCollectorTaskTaskHealthy [{}]",counterCollectorTaskTaskHealthy);
            if(!counterCollectorTaskTaskHealthy){
                stateMachine.onCollectCountersFail(this,new RuntimeException("counterCollectorTaskTaskHealthy for "+getContextDescription()+" not healthy"));
            }

        }
    }

    /**
     * Brackets each collection with begin and success events. Any exception is logged and reported
     * as a counter failure instead of propagating into the scheduler.
     */
    private void collectCounters(){
        logInfo("Enter collectCounters()::");
        try {
            if (shouldRunMonitoringTask()) {
                stateMachine.onCollectCountersBegin(this);
                countersCollector.collectMetrics();
                stateMachine.onCollectCountersSuccess(this);
            }
        }catch(Exception e) {
            LOGGER.error("In periodic counter check", e);
            stateMachine.onCollectCountersFail(this,e);
        }
        logInfo("Exit collectCounters()::");
    }

    /**
     * Same test as shouldRunMonitoringTask, kept under a separate name so event acceptance and
     * task execution can be read apart.
     */
    private boolean shouldAcceptEpConnectionStatusUpdates(){
        return VCenterContextState.MONITORING.equals(getState());
    }

    private boolean shouldRunMonitoringTask(){
        return VCenterContextState.MONITORING.equals(getState());
    }

    private void startAttributeMonitoring(){
        logInfo("Enter startAttributeMonitoring()::");
        if(monitorAttributesTask == null) {
            // Same scheduling pattern as the counter task, with the attribute check period and a
            // 10 s first delay.
            monitorAttributesTask = scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "vCenterContext-[" + getName() + "]-MonitorAttributes", Level.INFO) {
                @Override
                public void run_internal() {
                    monitorAttributes();
                }

                @Override
                protected long getTimeout(TimeUnit unit) {
                    return unit.convert(monitoringTaskTimeoutInSec, TimeUnit.SECONDS);
                }
            }, MONITOR_ATTRIBUTE_TASK_INITIAL_DELAY_IN_SEC, connectionConfiguration.getAttributeCheckPeriodInSeconds(), TimeUnit.SECONDS);
        }else{
            logInfo("monitorAttributesTask already started , skipping start");
        }
        logInfo("Exit startAttributeMonitoring()::");
    }

    /**
     * Same begin, success and fail bracketing as collectCounters, around a single update check of
     * the attribute collector.
     */
    private void monitorAttributes(){
        logInfo("Enter monitorAttributes()::");
        try{
            if(shouldRunMonitoringTask()) {
                stateMachine.onCollectAttributesBegin(this);
                attributesCollector.checkForUpdate();
                stateMachine.onCollectAttributesSuccess(this);
            }
        }catch(Exception e) {
            LOGGER.error("Error getting attributes update",e);
            stateMachine.onCollectAttributesFail(this,e);
        }
        logInfo("Exit monitorAttributes()::");
    }

    /**
     * Equality decides everything: an equal configuration is a no-op. A different one is stored
     * first and then the state machine is told, so whatever it triggers already sees the new
     * values.
     */
    public void updateConnectionConfiguration(VCenterConfig.VCenterConnection vCenterConfig) {
        logInfo("Enter updateConnectionConfiguration():: [{}]",vCenterConfig);
        acquirelock();
        try {
            boolean isConfigurationChanged = !connectionConfiguration.equals(vCenterConfig);
            if (isConfigurationChanged) {
                logInfo("Configuration modified , invoking ConnectionConfigurationChange Event , currentConfiguration [{}]" , connectionConfiguration);
                connectionConfiguration = vCenterConfig;
                stateMachine.onConnectionConfigurationChange(this);
            }else{
                logInfo("Configuration was not modified , nothing todo");
            }
        }finally{
            releaseLock();
        }
        logInfo("Exit updateConnectionConfiguration()::");
    }

    public void connect(VCenterConfig.VCenterConnection connectConfiguration) {
        logInfo("Enter connect():: {}",connectConfiguration);
        acquirelock();
        // A connect request is honoured only while INITIALIZING and only if it carries the
        // configuration currently held. A request built from an older configuration, queued before
        // updateConnectionConfiguration swapped it, or a login retry left over from before a restart
        // is dropped. The lock is released on both branches because connect() is also called on its
        // own, not only from start().
        boolean isValidConnectionConfiguration = connectionConfiguration.equals(connectConfiguration) && VCenterContextState.INITIALIZING.equals(getState());
        // When accepted, the begin event is sent first, then login and filter creation run in that
        // order, because createFilters() needs the ServiceInstance that login() creates. Any
        // failure in either step goes to onConnectFail.
        if(isValidConnectionConfiguration){
            logInfo("Got Valid Configuration , Start connection flow to vCenter");
            stateMachine.onConnectBegin(this);
            try {
                login();
                createFilters();
                stateMachine.onConnectSuccess(this);
            } catch (Exception e) {
                stateMachine.onConnectFail(this, e);
            }finally{
                releaseLock();
            }
        }else{
            logInfo("connect Configuration [{}] is not valid , connect request will be ignored, current configuration is [{}]" , connectionConfiguration,connectConfiguration);
            releaseLock();
        }
        LOGGER.trace("Exit connect()::");
    }

    /**
     * The stored password is passed through decryptPropertyValueIfNeed before use. Each call
     * builds a new ServiceInstance and then requests its service content. Any exception is logged
     * with the context name and rethrown so connect() reports it through onConnectFail.
     */
    private void login() throws Exception {
        logInfo("Enter login()::");
        try {
            String url = connectionConfiguration.getUrl();
            logInfo("Logging in to VCenter with following URL {}" , url);
            String userName = connectionConfiguration.getUserName();
            String password = EncryptUtil.decryptPropertyValueIfNeed(connectionConfiguration.getPassword());
            boolean acceptInvalidCertificate = connectionConfiguration.isAcceptInvalidCertificate();
            si = new ServiceInstance(new URL(url), userName, password, acceptInvalidCertificate);
            si.getServiceContent();
        } catch (Exception e) {
            LOGGER.error("failure in login to vcenter [" + getName() + "]", e);
            throw e;
        }
        logInfo("Exit login()::");
    }

    public VCenterConfig.VCenterConnection getConnectionConfiguration(){
        return connectionConfiguration;
    }


    /**
     * Both configurations are stored before connect() runs, so connect's equality check compares
     * the same object and passes whenever the state is INITIALIZING. The outer lock keeps an
     * update from slipping in between.
     */
    public void start(VCenterConfig.VCenterConnection vCenterConfig, DCConfiguration dcConfig) {
        logInfo("Enter start():: {} , {}",vCenterConfig,dcConfig);
        acquirelock();
        try {
            this.connectionConfiguration = vCenterConfig;
            this.dcConfiguration = dcConfig;
            connect(vCenterConfig);
        }finally{
            releaseLock();
        }
        logInfo("Exit start()::");
    }

    /**
     * The state machine is notified while the lock is still held, after the new configuration is
     * stored.
     */
    public void updateConfiguration(DCConfiguration dcConfig) {
        logInfo("Enter updateConfiguration():: {} {}",this);
        acquirelock();

        try {
            // The DC configuration is replaced in every state. Collectors read it only when they
            // are built in createCollectors(), so the new values take effect on the next build.
            //update configuration in all states
            this.dcConfiguration = dcConfig;
            stateMachine.onConfigurationChange(this);
        } finally {
            releaseLock();
        }
        logInfo("Exit updateConfiguration()::");
    }

    /**
     * Order matters: stop() releases tasks, collectors, filters and the session first, then the
     * stats registration is removed so report() is not called again, and only then is the state
     * machine told.
     */
    public void destroy() {
        logInfo("Enter destroy():: {}",this);
        acquirelock();
        try {
            stop();
            logInfo("removing context from stats reporter");
            statsReporterRegistry.unRegisterReporter(this);
            stateMachine.onDestroy(this);
        } finally{
            releaseLock();
        }
        logInfo("Exit destroy()::");
    }

    /**
     * Unregisters from the bus before cancelling, so no endpoint event reaches the handler while
     * the tasks are torn down. Errors are logged, not thrown, so stop() continues.
     */
    private void stopMonitoring(){
        logInfo("Enter stopMonitoring()::");
        try {
            eventBus.unregister(this);
            cancelMonitoringTask();
            cancelCounterCollectorTask();
        } catch(Exception e){
            LOGGER.error("error in stop monitoring",e);
        }
        logInfo("Exit stopMonitoring()::");
    }

    /**
     * Removes the task from the scheduler and then cancels it with interruption allowed, so a run
     * in progress may be interrupted. Both results are only logged, and the field is cleared
     * either way.
     */
    private void cancelCounterCollectorTask(){
        try {
            if(counterCollectorTask != null) {
                logInfo("canceling counterCollectorTask");
                boolean removedTask = scheduler.removeTask(counterCollectorTask);
                logInfo("counterCollectorTask removed from scheduler[{}]", removedTask);
                boolean cancel = counterCollectorTask.cancel(true);
                logInfo("counterCollectorTask cancel [{}]", cancel);
                counterCollectorTask = null;
            }else{
                logInfo("counterCollectorTask was not created, no need to cancel");
            }
        }catch(Exception e){
            LOGGER.error("error in closing counterCollectorTask task", e);
        }
    }

    private void cancelMonitoringTask(){
        try {
            if(monitorAttributesTask != null) {
                logInfo("canceling monitorAttributesTask");
                boolean removedTask = scheduler.removeTask(monitorAttributesTask);
                logInfo("monitorAttributesTask removed from scheduler[{}]", removedTask);
                boolean cancel = monitorAttributesTask.cancel(true);
                logInfo("monitorAttributesTask cancel [{}]", cancel);
                monitorAttributesTask = null;
            }else{
                logInfo("monitorAttributesTask was not created, no need to cancel");
            }
        }catch(Exception e){
            LOGGER.error("error in closing monitorAttributesTask task", e);
        }
    }

    /**
     * Each teardown step runs in order inside one try. An exception is logged and skips the
     * remaining steps of the block, but logout and lock release in finally always run.
     */
    public void stop(){
        logInfo("Enter stop()::");
        acquirelock();
        try {
            stopMonitoring();
            resetCollectorsResources();
            //destroy the filters
            logInfo("Destroy HostFilters");
            destroyFilters(hostFilters);
            hostFilters.clear();

            logInfo("Destroy All Guests Filter");
            destroyFilters(allGuestsFilters);
            allGuestsFilters.clear();

            logInfo("Destroy Interesting Guest Filter");
            if (interestingGuestsFilter != null) {
                // Destroys the interesting filter through the same loop helper, wrapped in a
                // one-element list.
                destroyFilters(Arrays.asList(interestingGuestsFilter));
            }
            logInfo("clear allGuestsByIdentifyingAttribute");
            // Emptying the inventory means guests must be registered again after the next connect
            // before endpoint events can match them.
            guestInventory.clear();
        }catch(Exception e){
            LOGGER.error("error while closeConnectionResources",e);
        }finally{
            logInfo("Closing  Connection to VCenter");
            logout();
            releaseLock();
        }
        logInfo("Exit stop()::");
    }

    /**
     * ReentrantLock.unlock() throws IllegalMonitorStateException if the current thread does not
     * hold the lock, so this must only follow acquirelock() on the same thread.
     */
    private void releaseLock() {
        logInfo("Release Lock [{}]",lock);
        lock.unlock();
    }

    /**
     * Only stops the collectors and leaves the fields set, so report() keeps showing the last
     * counter statistics after a stop.
     */
    private void resetCollectorsResources() {
        logInfo("Enter resetCollectorsResources()::");
        logInfo("Stopping attributesCollector");
        if (attributesCollector != null) {
            attributesCollector.stop();
        }

        logInfo("Stopping countersCollector");
        if (countersCollector != null) {
            countersCollector.stop();
        }
        logInfo("Exit resetCollectorsResources()::");
    }

    /**
     * Requires createFilters() to have run on the current session, because both collectors attach
     * to the filters it built. Monitoring starts last, once both collectors exist.
     */
    public void createCollectors() throws Exception{
        logInfo("Enter createCollectors()::");
        createAttributesCollector();
        createCountersCollector();
        startMonitoring();
        logInfo("Exit createCollectors()::");
    }

    /**
     * Validates the filter config, then resolves each host path with the search index. For
     * example, two valid paths add two host filters and two all-VM filters. A path with no entity
     * throws InvalidFilterPathException, which is logged and rethrown and stops the loop, so
     * filters for earlier paths stay in the lists until stop() clears them.
     */
    public void createFilters() throws Exception{
        logInfo("Enter createFilters()::");
        //iterate path in configuration
        validateFilter(connectionConfiguration.getFilter());
        interestingGuestsFilter = new ListFilter(si);
        for(String path:connectionConfiguration.getFilter().getHostPaths()){
            try {
                logInfo("adding path [{}] to filters " , path);
                ManagedEntity container = si.getSearchIndex().findByInventoryPath(path);
                if(container != null) {
                    hostFilters.add(new InventoryFilter(si, VDIEntityType.HostSystem, container));
                    allGuestsFilters.add(new InventoryFilter(si, VDIEntityType.VirtualMachine, container));
                }else {
                    throw new InvalidFilterPathException("no folder exist for path:" + path);
                }
            }catch(Exception e){
                LOGGER.error("Error creating filter for vCenter path '" + path + "'", e);
                throw e;
            }
        }
        logInfo("Exit createFilters()::");
    }

    /**
     * Rejects a null or empty data center name and a null or empty host folder array, both with
     * InvalidFilterPathException, before anything is built.
     */
    private void validateFilter(VCenterConfig.FilterConfig filterConfig) {
        if(StringUtils.isEmpty(filterConfig.getDataCenter())){
            throw new InvalidFilterPathException("no data center defined");
        }
        if(ArrayUtils.isEmpty(filterConfig.getHostFolders())){
            throw new InvalidFilterPathException("no filter paths defined");
        }
    }

    /**
     * Builds a new collector on the current session and registers the three filter groups, each
     * with its own observer and its own attribute list from the DC configuration.
     */
    private void createAttributesCollector() throws Exception{
        logInfo("Enter createAttributesCollector()::");
        attributesCollector = new AttributeCollector(si);
        registerHostAttributesCollector();
        registerAllGuestAttributesCollector();
        registerInterestingGuestAttributesCollector();
        logInfo("Exit createAttributesCollector()::");
    }

    /**
     * Interesting guests are watched for the full guest attribute list, unlike the all-guests
     * filter, which watches only the identifying attributes.
     */
    private void registerInterestingGuestAttributesCollector() throws Exception {
        LOGGER.trace("Enter regsiterInteresingGusetAttributesCollector():: {}",dcConfiguration.getGuestAttributesMap());
        InterestingGuestsObserver guestsUpdateObserver = new InterestingGuestsObserver(this, eventBus, si,valueExtractorFactory,dcConfiguration.getGuestAttributesMap());
        attributesCollector.addFilter(interestingGuestsFilter,VDIEntityType.VirtualMachine, dcConfiguration.getGuestAttributes(),guestsUpdateObserver);
        LOGGER.trace("Exit registerInterestingGuestAttributesCollector()::");
    }

    /**
     * Every VM under the configured paths is watched only for its identifying attributes. The
     * observer gets this context, whose registerGuestVM and unRegisterGuestVM maintain the
     * inventory.
     */
    private void registerAllGuestAttributesCollector() throws Exception {
        LOGGER.trace("Enter registerAllGuestAttributesCollector():: {}",dcConfiguration.getGuestIdentifyingAttributesMap());
        AllGuestsObserver guestsObserver = new AllGuestsObserver(this,eventBus,si,valueExtractorFactory,dcConfiguration.getGuestIdentifyingAttributesMap());
        attributesCollector.addFilter(allGuestsFilters, VDIEntityType.VirtualMachine, dcConfiguration.getGuestIdentifyingAttributes(), guestsObserver);
        LOGGER.trace("Exit registerAllGuestAttributesCollector()::");
    }

    private void registerHostAttributesCollector() throws Exception{
        LOGGER.trace("Enter registerHostAttributesCollector():: {}",dcConfiguration.getHostAttributesMap());
        HostObserver hostObserver = new HostObserver(si,valueExtractorFactory,eventBus,dcConfiguration.getHostAttributesMap());
        attributesCollector.addFilter(hostFilters, VDIEntityType.HostSystem, dcConfiguration.getHostAttributes(), hostObserver);
        LOGGER.trace("Exit registerHostAttributesCollector()::");
    }



    /**
     * VM counters are gathered only from the interesting guest filter, and host counters from
     * every host filter. The all-VM filters get no counters. Each processor receives its counter
     * list from the DC configuration, and the host processor also gets the "MORValue" extractor.
     */
    private void createCountersCollector(){
        logInfo("Enter createCountersCollector()::");
        countersMetaData = new CountersMetaData(si);
        countersCollector = new CountersCollector(si, countersMetaData);
        countersCollector.addFilter(interestingGuestsFilter, VDIEntityType.VirtualMachine);
        for (Filter filter : hostFilters) {
            countersCollector.addFilter(filter, VDIEntityType.HostSystem);
        }

        GuestCounterProcessor guestCounterProcessor = new GuestCounterProcessor(eventBus,this,countersMetaData,dcConfiguration.getGuestCounters());
        ValueExtractor morValueExtractor = valueExtractorFactory.getValueExtractor("MORValue");
        HostCounterProcessor hostCounterProcessor = new HostCounterProcessor(eventBus,morValueExtractor,si ,countersMetaData,dcConfiguration.getHostCounters());

        countersCollector.setConfiguration(dcConfiguration, hostCounterProcessor, guestCounterProcessor);

        logInfo("Exit createCountersCollector()::");
    }

    /**
     * Delegates to GuestInventory, whose methods synchronize on the inventory rather than on the
     * context lock.
     */
    public void unRegisterGuestVM(ManagedObjectReference obj)throws Exception {
        guestInventory.unRegisterGuestVM(obj);
    }

    public void registerGuestVM(String guestHostName, ManagedObjectReference obj) throws Exception{
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter registerGuestVM():: guestHostName[{}] {} " , guestHostName, VCenterToStringUtils.toString(obj));
        }
        guestInventory.registerGuestVM(guestHostName,obj);
        LOGGER.trace("Exit registerGuestVM()::");
    }

    /**
     * Acts only in MONITORING; in any other state the update is logged and dropped. Any exception,
     * including the wrapper thrown by the connect and disconnect paths, is logged here and does
     * not reach the bus.
     */
    @Subscribe
    public void handleEndpointConnectionStatusUpdate(EndpointRepository.EndpointConnectionStatusUpdate connectionStatusUpdate){
        if(shouldAcceptEpConnectionStatusUpdates()) {
            try {
                if (connectionStatusUpdate.isConnected()) {
                    onEndpointConnect(connectionStatusUpdate.getEpId(), connectionStatusUpdate.getVdiIdentificationAttribute());
                } else {
                    onEndpointDisconnect(connectionStatusUpdate.getEpId(), connectionStatusUpdate.getVdiIdentificationAttribute());
                }
            }catch(Exception e){
                logErr("failed to update EndpointConnectionStatus for ep["+connectionStatusUpdate+"]",e);
            }
        }else{
            logInfo("skipping connectionStatusUpdate[{}] since context not in accepting update state",connectionStatusUpdate);
        }
    }

    /**
     * Brackets the inventory change with guest-add events. A failure is reported to the state
     * machine and then rethrown wrapped in EvvirexInternalNonRollbackException.
     */
    private void onEndpointConnect(Integer epId,String identificationAttribute){
        LOGGER.trace("Enter onEndpointConnect():: epId[{}], identificationAttribute[{}]",epId,identificationAttribute);
        stateMachine.onGuestAddBegin(this);
        try {
            guestInventory.onEndpointConnect(epId, identificationAttribute);
            stateMachine.onGuestAddSuccess(this);
        }catch(Exception e){
            stateMachine.onGuestAddFail(this,e);
            throw new EvvirexInternalNonRollbackException(e);
        }
        LOGGER.trace("Exit onEndpointConnect()::");
    }

    /**
     * Mirrors onEndpointConnect, using the guest-remove events.
     */
    private void onEndpointDisconnect(Integer epId,String identificationAttribute) {
        LOGGER.trace("Enter onEndpointDisconnect():: epId[{}], identificationAttribute[{}]",epId,identificationAttribute);
        stateMachine.onGuestRemoveBegin(this);
        try {
            guestInventory.onEndpointDisconnect(epId, identificationAttribute);
            stateMachine.onGuestRemoveSuccess(this);
        }catch(Exception e){
            stateMachine.onGuestRemoveFail(this,e);
            throw new EvvirexInternalNonRollbackException(e);
        }
        LOGGER.trace("Exit onEndpointDisconnect()::");
    }

    private boolean isGuestAgentConnected(String guestHostName) {
        LOGGER.trace("Enter isGuestAgentConnected():: {}",guestHostName);
        // Looks the endpoint up by guest host name, the same string used as the inventory key.
        boolean isConnected = endpointRepository.isEpConnected(guestHostName);
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exit isGuestAgentConnected():: {}", isConnected);
        }
        return isConnected;
    }

    /**
     * stop() runs before onRestart while the lock is held, so the state machine sees the teardown
     * as already complete.
     */
    public void restart() {
        logInfo("Enter restart()::");
        acquirelock();
        try {
            stop();
            stateMachine.onRestart(this);
        }finally{
            releaseLock();
        }
        logInfo("Exit restart()::");
    }

    private void acquirelock() {
        logInfo("Acquire Lock [{}]",lock);
        lock.lock();
    }

    /**
     * Each filter is destroyed on its own. A failure is logged and the loop moves on, so one bad
     * filter does not leave the rest undestroyed.
     */
    private void destroyFilters(List<? extends Filter> filters){
        LOGGER.trace("Enter destroyFilters()::");
        for(Filter filter:filters){
            try {
                logInfo("destroying filter {}",filter);
                filter.destroy();
            }catch(Exception e){
                LOGGER.error("error in destroying filter [" + filter + "]", e);
            }
        }
        LOGGER.trace("Exit destroyFilters()::");
    }

    /**
     * Resolves a VM reference to its identifying attribute through the inventory, then to an
     * endpoint id through the repository. It returns null if either lookup misses.
     */
    Integer getEpIdForGuest(ManagedObjectReference obj) {
        return guestInventory.getEpIdForGuest(obj);
    }


    public void reportStatsValue(TrafficStatsType statsType, long value) {
        trafficStatsManager.addStatValue(statsType,value);
    }

    /**
     * Keeps a two-way map between each guest's identifying attribute and its VM reference, so
     * endpoint events keyed by attribute and vCenter updates keyed by reference can both find the
     * other side. Public methods synchronize on this inventory instance.
     */
    private class GuestInventory {

        /**
         * HashBiMap.put throws IllegalArgumentException if the reference is already bound to a
         * different attribute. Putting an existing attribute again replaces its reference.
         */
        private BiMap<String,ManagedObjectReference> allGuestsByIdentifyingAttribute = HashBiMap.create();


        public synchronized void unRegisterGuestVM(ManagedObjectReference obj)throws Exception {
            // Removing through the values view drops the entry keyed by whatever attribute held
            // this reference. The guest is then removed from the interesting filter even if it was
            // never added there.
            allGuestsByIdentifyingAttribute.values().remove(obj);
            removeFromInteresting(obj);
        }

        /**
         * Stores the mapping first, then checks the endpoint repository. A guest whose agent is
         * already connected goes straight into the interesting filter instead of waiting for a
         * connect event.
         */
        public synchronized void registerGuestVM(String guestHostName, ManagedObjectReference obj) throws Exception{
            allGuestsByIdentifyingAttribute.put(guestHostName, obj);
            if(isGuestAgentConnected(guestHostName)) {
                logInfo("Agent Guest [{}] is connected adding guest to interest list " , guestHostName);
                addToInteresting(obj);
            }
        }

        /**
         * Only guests already registered can become interesting. For example, an endpoint with
         * attribute "vm-a" is added only if "vm-a" maps to a reference; otherwise the event is
         * just logged at debug.
         */
        public synchronized void onEndpointConnect(Integer epId, String identificationAttribute) throws Exception {
            boolean isInFilter = allGuestsByIdentifyingAttribute.containsKey(identificationAttribute);
            if(isInFilter){
                logInfo("connected endpoint [{}] with id [{}] exist in allGuestfilter , adding ep interestingGuestsFilter" ,identificationAttribute,epId);
                addToInteresting(allGuestsByIdentifyingAttribute.get(identificationAttribute));
            }else{
                logDebug("connected endpoint [{}] with id [{}] does not exist in allGuestfilter" , identificationAttribute, epId);
            }
        }

        /**
         * Uses the same lookup as onEndpointConnect. An attribute that was never registered is
         * ignored apart from a debug line.
         */
        public synchronized void onEndpointDisconnect(Integer epId, String identificationAttribute) throws Exception {
            boolean isInFilter = allGuestsByIdentifyingAttribute.containsKey(identificationAttribute);
            if(isInFilter){
                logInfo("disconnected endpoint [{}] with id [{}] exist in filter , removing it from filter" , identificationAttribute,epId);
                removeFromInteresting(allGuestsByIdentifyingAttribute.get(identificationAttribute));
            }else{
                logDebug("disconnected endpoint [{}] with id [{}] does not exist in filter " , identificationAttribute,epId);
            }
        }

        synchronized Integer getEpIdForGuest(ManagedObjectReference obj) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Enter getEpIdForGuest():: {}",VCenterToStringUtils.toString(obj));
            }
            // Uses the inverse view, so the lookup by reference costs the same as the forward
            // lookup.
            String idAttr = allGuestsByIdentifyingAttribute.inverse().get(obj);
            Integer epId = null;
            if (idAttr != null) {
                epId = endpointRepository.getEPIdByIdentificationAttribute(idAttr);
            }
            LOGGER.trace("Exit getEpIdForGuest():: {}" , epId);
            return epId;
        }

        public synchronized void clear() {
            allGuestsByIdentifyingAttribute.clear();
        }

        /**
         * Builds a managed entity from the reference on the current session connection.
         * RemoteException is logged and rethrown; other exceptions propagate without this log
         * line.
         */
        private void removeFromInteresting(ManagedObjectReference obj) throws Exception {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Enter removeFromInteresting():: {}", VCenterToStringUtils.toString(obj));
            }
            try {
                interestingGuestsFilter.remove(MorUtil.createExactManagedEntity(si.getServerConnection(), obj));
            } catch (RemoteException e) {
                LOGGER.error("Can't remove guest from filter", e);
                throw e;
            }
            LOGGER.trace("Exit removeFromInteresting()::");
        }

        /**
         * Same conversion as removeFromInteresting. Every exception is logged and rethrown, so the
         * callers' state machine failure events still fire.
         */
        private void addToInteresting(ManagedObjectReference obj) throws Exception {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("Enter addToInteresting():: {}", VCenterToStringUtils.toString(obj));
            }
            try {
                interestingGuestsFilter.add(MorUtil.createExactManagedEntity(si.getServerConnection(), obj));
            }catch(Exception e){
                LOGGER.error("Can't add guest to filter",e);
                throw e;
            }
            LOGGER.trace("Exit addToInteresting()::");
        }


    };
}
