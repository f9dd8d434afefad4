package com.evvirex.epm;

import com.evvirex.common.messages.epmservices.AccountChangedMessage;
import com.evvirex.common.messages.epmservices.AccountMessage;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Keeps an in-memory map from account key to account id. The map is loaded once by init() and then
 * kept current by account-change events from the event bus.
 */
public class AccountIdentificationServiceImpl implements AccountIdentificationService {

	private static final Logger logger = LoggerFactory.getLogger(AccountIdentificationServiceImpl.class);

	private AsyncCommHandler asyncCommHandler;

	private SaasConfiguration saasConfiguration;

	// Account Key to account Id map.
	private Map<String, Integer> accountIdCache;

	@Required
	public void setEventBus(EventBus eventBus)
	{
		// Registering here lets handleAccountUpdate receive AccountChangedMessage events.
		eventBus.register(this);
	}

	@Required
	public void setAsyncCommHandler(AsyncCommHandler asyncCommHandler)
	{
		this.asyncCommHandler = asyncCommHandler;
	}

	@Required
	public void setSaasConfiguration(SaasConfiguration saasConfiguration) {
		this.saasConfiguration = saasConfiguration;
	}

	public void init()
	{
		logger.info("Enter init()::");
		refreshAccountCache();
		logger.info("Exit init()::");
	}

	/**
	 * Validate the given account key
	 *
	 * @return true if the given key is present in the cache map (or is null when not in SaaS mode),
	 *         false otherwise.
	 */
	@Override
	public boolean validateAccountKey(String accountKey)
	{
		// A null key passes only outside SaaS mode; in SaaS mode a null key is looked up like any
		// other.
		if (accountKey == null && !saasConfiguration.isSaasMode()) {
			return true; // on premise does not validate the key
		}

		return accountIdCache.containsKey(accountKey);
	}

	@Override
	public int getAccountId(String accountKey) {
		if (accountKey == null && !saasConfiguration.isSaasMode()) {
			// Outside SaaS mode a null key maps to account id 0.
			return 0;
		}

		// Only keys present in the cache are expected here; a missing key returns null from the
		// map, which cannot be unboxed to int.
		return accountIdCache.get(accountKey);
	}

	/**
	 * This method checks if the accountKey is valid.
	 *
	 * @param accountKey Account Key
	 * @return true if the accountKey is present in the cache map, false otherwise
	 */
	@Override
	public boolean isValidKey(String accountKey) {
		if (accountKey == null && !saasConfiguration.isSaasMode()) {
			return true;
		}

		return accountIdCache.containsKey(accountKey);
	}

	private void refreshAccountCache()
	{
		logger.info("Enter refreshAccountCache()::");

		try {
			AccountMessage.Request message = new AccountMessage.Request();
			AccountMessage.Response response = (AccountMessage.Response) asyncCommHandler.sendRequestAndWait(message);
			// The whole map is replaced by the response's map. Later updates change that same map,
			// so it must be mutable.
			accountIdCache = response.getValidAccounts();
			logger.info("Valid Account are: [{}]", accountIdCache);

		} catch (Exception e) {
			logger.error("Failed to get initial account keys to account ids map", e);
			// Any failure aborts init(), so the service never starts with an empty cache.
			throw new IllegalStateException(e);
		}

		logger.info("Exit refreshAccountCache()::");
	}


	/**
	 * Assumes init() has already loaded the cache. An enabled account is added or overwritten by
	 * key; a disabled one is removed, and removing an absent key does nothing.
	 */
	@Subscribe
	public void handleAccountUpdate(AccountChangedMessage message) {
		if(message.isEnabled()) {
			accountIdCache.put(message.getAccountKey(), message.getId());
			logger.info("Add account to the list id= [{}], accountKey=[{}] ",
					message.getId(),
					message.getAccountKey());
		}
		else {
			accountIdCache.remove(message.getAccountKey());
			logger.info("Remove account from the list id= [{}], accountKey=[{}] ",
					message.getId(),
					message.getAccountKey());
		}
	}

}
