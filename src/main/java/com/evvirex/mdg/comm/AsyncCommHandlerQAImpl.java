/*
 * Wraps the inherited async handler so that GetEpConfigParams and NewMobileEP requests can time
 * out or fail instead of being sent. sendRequestNoWait routes those two request types to typed
 * overloads, which ask a countdown kept per simulation type and per id whether to simulate. Any
 * other request, or one whose countdowns are used up, goes to the inherited send. Counts come from
 * grSlave configuration the first time an id is seen and are then cached in the two maps, so
 * setGrSlave must be called before the first such request. Simulated outcomes reach the callback
 * on a single background thread after a 20 second delay.
 */
package com.evvirex.mdg.comm;

import com.evvirex.common.messages.epmservices.ErrorResponse;
import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.common.messages.epmservices.NewMobileEPMessage;
import com.evvirex.system.communicationlayer.AsyncCommHandlerImpl;
import com.evvirex.system.communicationlayer.Callback;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.threads.ThreadPoolsManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncCommHandlerQAImpl extends AsyncCommHandlerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(AsyncCommHandlerQAImpl.class);
    /**
     * Single-thread executor: simulated callbacks run one at a time in submit order, so each
     * queued simulation also waits out the 20 second sleeps of the earlier ones.
     */
    private final ExecutorService asyncCallExecutor = ThreadPoolsManager.getInstance().register(this.getClass(), Executors.newSingleThreadExecutor());

    enum SimulationType{Timeout,Fail}

    /**
     *  Map where key = SimulationType , value = Map<epId, number of simulations left for simulationType>
     */
    private Map<SimulationType,Map<Integer,AtomicInteger>> getEpConfigParamsRequestSimulation = new HashMap<SimulationType, Map<Integer,AtomicInteger>>();

    /**
     *  Map where key = SimulationType , value = Map<deviceId, number of simulations left for simulationType>
     */
    private Map<SimulationType,Map<String,AtomicInteger>> getNewMobileEPRequestSimulations = new HashMap<SimulationType, Map<String,AtomicInteger>>();

    private IGRSlave grSlave;

    public AsyncCommHandlerQAImpl(){

        // Pre-creates an empty inner map for every SimulationType in both tables, so the get calls
        // in the shouldSimulate methods never return null.
        for (SimulationType simulationType : SimulationType.values()) {
            getEpConfigParamsRequestSimulation.put(simulationType, new HashMap<Integer, AtomicInteger>());
            getNewMobileEPRequestSimulations.put(simulationType, new HashMap<String,AtomicInteger>());
        }
    }

    public void setGrSlave(IGRSlave grSlave) {
        this.grSlave = grSlave;
    }


    @Override
    public void sendRequestNoWait(Serializable request, Callback callback, long timeout){
        LOG.trace("Enter sendRequestNoWait():: request {}",request);

        // The casts select the typed overloads; passing request with its Serializable static type
        // would call this same method again and recurse.
        if (request instanceof GetEpConfigParamsMessage.Request){
            sendRequestNoWait((GetEpConfigParamsMessage.Request)request,callback,timeout);
        }
        else if (request instanceof NewMobileEPMessage.Request){
            sendRequestNoWait((NewMobileEPMessage.Request)request,callback,timeout);
        }
        else{
            super.sendRequestNoWait(request, callback,timeout);
        }
        LOG.trace("Exit sendRequestNoWait()::");

    }
    public void sendRequestNoWait(final GetEpConfigParamsMessage.Request request, final Callback callback, final long timeout){
        // Timeout is checked before Fail, and the Fail countdown is only consulted when no timeout
        // is simulated. Example with a Timeout count of 1 and a Fail count of 1 for an endpoint:
        // the first request times out, the second fails, and the third is really sent.
        if (shouldSimulateOnGetEpConfigParamsMessageRequest(request.getEpId(),SimulationType.Timeout)){
            simulateAsyncCall( new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    LOG.info("GetEpConfigParamsMessage.Request -> simulating time out for epId{}", request.getEpId());
                    callback.onTimeout();
                    return null;
                }
            });
        }
        else if(shouldSimulateOnGetEpConfigParamsMessageRequest(request.getEpId(),SimulationType.Fail)) {
            simulateAsyncCall( new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    LOG.info("GetEpConfigParamsMessage.Request -> simulating Failure for epId{}", request.getEpId());
                    // The failure reaches the callback through onMessage, as an ErrorResponse
                    // wrapping a RuntimeException.
                    callback.onMessage(new ErrorResponse(new RuntimeException("GetEpConfigParamsMessage.Request -> simulating Failure for"), "GetEpConfigParamsMessage.Request -> simulating Failure "));
                    return null;
                }
            });
        }
        else{
            // This is a super call, so the request goes to the inherited send without passing
            // through the dispatching override again.
            super.sendRequestNoWait(request,callback,timeout);
        }
    }
    public void sendRequestNoWait(final NewMobileEPMessage.Request request, final Callback callback, final long timeout){
        // Same order as for endpoint config requests: timeout first, then failure, then a real
        // send, with the counters keyed by device id.
        if (shouldSimulateOnNewMobileEPRequest(request.getDeviceId(),SimulationType.Timeout)){
            simulateAsyncCall( new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    LOG.info("NewMobileEPMessage.Request -> simulating time out for deviceId{}",request.getDeviceId());
                    callback.onTimeout();
                    return null;
                }
            });
        }
        else if(shouldSimulateOnNewMobileEPRequest(request.getDeviceId(),SimulationType.Fail)){
            simulateAsyncCall( new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    LOG.info("NewMobileEPMessage.Request -> simulating Failure deviceId{}",request.getDeviceId());
                    callback.onMessage(new ErrorResponse(new RuntimeException("NewMobileEPMessage.Request -> simulating Failure for device"),"NewMobileEPMessage.Request -> simulating Failure "));
                    return null;
                }
            });
        }
        else{
            super.sendRequestNoWait(request, callback,timeout);
        }
    }

    /**
     * Interruption of the sleep and exceptions from the callable are only printed, and the
     * callable still runs after an interrupted sleep.
     */
    private void simulateAsyncCall(final Callable callable){
        asyncCallExecutor.submit(new Runnable() {
            @Override
            public void run() {
                //waiting 20 sec before running the simulation logic
                try {
                    LOG.debug("Sleeping 20 sec before doing the simulation logic");
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private boolean shouldSimulateOnGetEpConfigParamsMessageRequest(int epId,SimulationType simulationType){
        LOG.trace("Enter shouldSimulateOnGetEpConfigParamsMessageRequest()::{} on EP[{}]",simulationType,epId);

        Map<Integer, AtomicInteger> simulations = getEpConfigParamsRequestSimulation.get(simulationType);

        //getting the number of simulations left
        AtomicInteger atomicInteger;
        // The lock on the inner map makes lookup and lazy creation one step, so concurrent first
        // requests for the same endpoint share a single counter.
        synchronized (simulations) {
            atomicInteger =simulations.get(epId);
            if (atomicInteger ==null){
                // The configured count is read only when an endpoint is first seen, so later
                // configuration changes do not reset an existing counter.
                atomicInteger = new AtomicInteger(getNumOfSimulationForGetEpConfigParamsMessageRequest(epId,simulationType));
                simulations.put(epId,atomicInteger);
            }
        }
        // getAndDecrement returns the value from before the decrement. A count of 2 gives true,
        // true, then false for every later call, as the counter goes on to 0, -1 and -2.
        boolean val = atomicInteger.getAndDecrement()>0 ? true : false;
        LOG.trace("Exit shouldSimulateOnGetEpConfigParamsMessageRequest():: {}",val);

        return val;
    }

    private boolean shouldSimulateOnNewMobileEPRequest(String deviceId,SimulationType simulationType){
        LOG.trace("Enter shouldSimulateOnNewMobileEPRequest()::{} on deviceId[{}]",simulationType,deviceId);
        Map<String, AtomicInteger> simulations = getNewMobileEPRequestSimulations.get(simulationType);

        //getting the number of simulations left
        AtomicInteger atomicInteger =simulations.get(deviceId);
        // Counters are created on first use per device id and are never removed here, like the
        // endpoint counters.
        if (atomicInteger ==null){
            atomicInteger = new AtomicInteger(getNumOfSimulationsForNewMobileEPMessageRequest(deviceId,simulationType));
            simulations.put(deviceId,atomicInteger);
        }
        boolean val =  atomicInteger.getAndDecrement()>0 ? true : false;

        LOG.trace("Exit shouldSimulateOnNewMobileEPRequest():: {}",val);
        return val;

    }

    private int getNumOfSimulationsForNewMobileEPMessageRequest(String deviceId, SimulationType simulationType){
        LOG.trace("Enter getNumOfSimulationsForNewMobileEPMessageRequest():: deviceId {} , simulationType {} ",deviceId,simulationType);

        Integer numOfTries = getNumOfSimulationForMessageRequest("NewMobileEPMessage", simulationType, deviceId);

        LOG.trace("Exit getNumOfSimulationsForNewMobileEPMessageRequest():: {}",numOfTries);

        return numOfTries;
    }

    private int getNumOfSimulationForGetEpConfigParamsMessageRequest(int epId, SimulationType simulationType) {
        LOG.trace("Enter getNumOfSimulationForGetEpConfigParamsMessageRequest():: deviceId {} , simulationType {} ",epId,simulationType);

        // The endpoint id is turned into a string so that both request types share one lookup
        // helper.
        Integer numOfTries = getNumOfSimulationForMessageRequest("GetEpConfigParamsMessage", simulationType, String.valueOf(epId));

        LOG.trace("Exit getNumOfSimulationForGetEpConfigParamsMessageRequest():: {}",numOfTries);

        return numOfTries;
    }


    private int getNumOfSimulationForMessageRequest(String requestName, SimulationType simulationType, String propertyKey) {
        LOG.trace("Enter getNumOfSimulationForMessageRequest():: requestName {} , propertyKey {} , simulationType {} ",requestName,propertyKey,simulationType);

        // The key is "evvirex.mdg.qa.comm.<request>.<Timeout|Fail>", and the property is the
        // device or endpoint id. The default is 0, meaning no simulation.
        Integer numOfTries = grSlave.queryValue("evvirex.mdg.qa.comm."+ requestName +"."+simulationType.name(), propertyKey, false, 0);
        // A separate boolean, read from the request-level key with the property
        // <SimulationType>OnFirstRequest and defaulting to false.
        boolean shouldTryOnFirstRequest = grSlave.queryValue("evvirex.mdg.qa.comm."+ requestName,simulationType.name()+"OnFirstRequest",false,false);

        LOG.debug("{}.shouldTryOnFirstRequest {}",simulationType,shouldTryOnFirstRequest);

        // The flag only matters when no count is configured, and then it gives exactly one
        // simulation. With a count of 3 the flag changes nothing; with a count of 0 and the flag
        // set, the first request is simulated and later ones are not.
        if (shouldTryOnFirstRequest && numOfTries==0){
            numOfTries=1;
        }

        LOG.trace("Exit getNumOfSimulationForMessageRequest():: {}",numOfTries);

        return numOfTries;
    }

}
