/*
 * Keeps an unmodifiable set of registered app keys and checks keys against it when configuration
 * reports B2C mode. init loads the full set through a blocking request over the async comm
 * handler. After that, the event bus delivers create and delete messages, and each one copies the
 * set, applies the change and swaps in a new unmodifiable set. A set that readers hold is
 * therefore never changed in place.
 */
package com.evvirex.mdg;

import com.evvirex.common.messages.epmservices.MobileAppListMessage;
import com.evvirex.common.messages.epmservices.RegisteredMobileAppsChangedMessage;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of the mobile app identification service
 * requires init() to be called as a Spring bean and the AsyncComHandler up and running at the time of init
 */
public class MobileAppIdentificationServiceImpl implements MobileAppIdentificationService {

    private static final Logger logger = LoggerFactory.getLogger(MobileAppIdentificationServiceImpl.class);

    private AsyncCommHandler asyncCommHandler;
    private OperationalConfiguration config;
    private Set<String> appIdCache;


    @Required
    public void setEventBus(EventBus eventBus) {
        // Registering with the bus lets the method marked @Subscribe receive posted
        // RegisteredMobileAppsChangedMessage events.
        eventBus.register(this);
    }

    @Required
    public void setConfig(OperationalConfiguration config) {
        this.config = config;
    }

    @Required
    public void setAsyncCommHandler(AsyncCommHandler asyncCommHandler) {
        this.asyncCommHandler = asyncCommHandler;
    }

    public void init() {
        logger.info("Enter init()::");
        refreshMobileAppList();
        logger.info("Exit init()::");
    }

    /**
     * this method checks whether the input appKey is registered; outside B2C mode every key is valid
     * @param key the app key
     */
    @Override
    public boolean isValidKey(String key) {
        // The mode is read on every call, so a B2C change in configuration takes effect without
        // reloading the keys.
        if (config.isB2CMode()) {
            boolean valid = getAppIdCache().contains(key);
            if (logger.isTraceEnabled()) {
                logger.trace("App key '{}' is valid=[{}]", key, valid);
            }
            return valid;
        } else {
            return true;
        }
    }

    @Subscribe
    public void handleApplicationKeysUpdate(RegisteredMobileAppsChangedMessage message) {
        // Changes go to a copy of the current set. A message flagged both created and deleted adds
        // and then removes the key, leaving it absent.
        Set<String> modifiedCache = new HashSet<>(appIdCache);
        if (message.isCreated()) {
            modifiedCache.add(message.getAppKey());
            appIdCache = Collections.unmodifiableSet(modifiedCache);
            logger.info("App with key {} was added", message.getAppKey());
        }
        if (message.isDeleted()) {
            modifiedCache.remove(message.getAppKey());
            appIdCache = Collections.unmodifiableSet(modifiedCache);
            logger.info("App with key {} was deleted", message.getAppKey());
        }
    }

    private Set<String> getAppIdCache() {
        return appIdCache;
    }

    private void refreshMobileAppList() {
        logger.info("Enter refreshMobileAppList()::");
        try {
            MobileAppListMessage.Request message = new MobileAppListMessage.Request();
            // A response of any other type fails the cast, and that failure is caught below like
            // any other.
            MobileAppListMessage.Response response = (MobileAppListMessage.Response) asyncCommHandler.sendRequestAndWait(message);
            appIdCache = Collections.unmodifiableSet(response.getValidAppKeys());
            logger.info("Valid AppKeys are: [{}]", appIdCache);
        } catch (Exception e) {
            logger.error("Failed to get initial mobile app list", e);
            // Rethrowing makes init fail, so the bean does not start without an initial key list.
            throw new IllegalStateException(e);
        }
        logger.info("Exit refreshMobileAppList()::");
    }
}
