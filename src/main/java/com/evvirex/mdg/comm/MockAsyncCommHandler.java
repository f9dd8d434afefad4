/*
 * AsyncCommHandler that never contacts a remote side: sendMessage does nothing, sendRequestAndWait
 * returns null, and the sendRequestNoWait overloads funnel into the three-argument form. Without
 * an executor, a NewMobileEPMessage request is answered synchronously on the caller's thread.
 * Device ids in a fixed set get a timeout, and all others get an Active response carrying an
 * endpoint id derived from the device id. With an executor set, the request only starts a task
 * that sleeps for 5 seconds.
 */
package com.evvirex.mdg.comm;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.messages.epmservices.NewMobileEPMessage;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;
import com.evvirex.system.threads.ThreadPoolsManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockAsyncCommHandler implements AsyncCommHandler {
    private static Logger LOG = LoggerFactory.getLogger(MockAsyncCommHandler.class);
    /**
     * Returned when the device id is neither in the map nor parseable as an int.
     */
    public static final int DEFAULT_EP_ID = 99999999;
    private ExecutorService executorService;
    /**
     * Device ids that get onTimeout instead of a response.
     */
    private Set<String> timeOutId = new HashSet<String>( Arrays.asList("100","101"));
    private Map<String,Integer> deviceIdToEpId = new HashMap<String, Integer>();



    public void setExecutorService(ExecutorService executorService) {
        this.executorService = ThreadPoolsManager.getInstance().register(this.getClass(), executorService);
    }

    @Override
    public void sendMessage(Serializable message) {

    }

    @Override
    public void sendRequestNoWait(Serializable request) {
        sendRequestNoWait(request, null);
    }

    @Override
    public void sendRequestNoWait(Serializable request, Callback callback) {
        // Supplies a fixed timeout of 100000, which the three-argument form does not read.
        sendRequestNoWait(request, callback, 100000);
    }

    @Override
    public Object sendRequestAndWait(Serializable request) {
        return null;
    }

    public Object sendRequestAndWait(Serializable request, long timeout) {
        return null;
    }


    /**
     * Lookup order is the map, then an integer parse, then the default. For a device id "42" that
     * is not in the map the result is 42; for "abc" or null the parse throws, the exception is
     * caught, and DEFAULT_EP_ID is returned.
     */
    protected int getEPIDForDeviceID(String deviceID) {
        // 1. try to pick the ep id from the map
        Integer epId = deviceIdToEpId.get(deviceID);
        if ( epId == null ) {
            // 2. try to parse as number.
            try {
                return Integer.parseInt(deviceID);
            } catch (Exception e) {
                epId = DEFAULT_EP_ID;
            }
        }

        return epId;
    }

    public void sendRequestNoWait(Serializable request, Callback callback, long timeout) {
        if (executorService!= null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);  // Simulate processing time.
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {

            // Any request type other than NewMobileEPMessage.Request fails here with a
            // ClassCastException.
            handleMobileRequest( (NewMobileEPMessage.Request) request, callback);
        }

    }
    private void handleMobileRequest(NewMobileEPMessage.Request request, Callback callback){
        // Without a callback there is nothing to answer, so even timeout ids produce no effect.
        if (callback == null) {
            return;
        }
        if (timeOutId.contains(request.getDeviceId())) {
            callback.onTimeout();
        } else {
            int epID = getEPIDForDeviceID(request.getDeviceId());
                callback.onMessage(new NewMobileEPMessage.Response(epID, AgentState.Active, AgentLogLevel.Default));
        }
    }
}
