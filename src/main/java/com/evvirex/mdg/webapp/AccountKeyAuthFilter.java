/*
 * Gatekeeps data collector requests by their account parameter. doFilter asks the account
 * identification service whether the key is valid, and then either passes the request down the
 * chain or answers it directly with a disable instruction and counts an invalid-key request. The
 * disable instruction is built per capability version, wrapped in a DataCollectorResponse and
 * serialized to JSON. The JSON is cached so later invalid requests with the same capability reuse
 * the same string. Collaborators are looked up lazily on first use and kept in fields, so nothing
 * has to be wired at construction or in init.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.MdgSpringLookupHelper;
import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.mdg.dc.messages.ConfigurationInstructionBuilder;
import com.evvirex.mdg.dc.messages.DataCollectorInstruction;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;
import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Servlet Filter implementation class AccountKeyAuthFilter
 * 
 * The filter is very lightweight and its only responsibility is to check if the request contains a valid account_key
 * parameter If a valid account_key is found, the request is passed on down the filter chain.Otherwise, a command is
 * sent to the client in order to disable monitoring.
 * 
 * Reports statistics for requests with invalid account keys
 */
public class AccountKeyAuthFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(AccountKeyAuthFilter.class);

	private DataCollectorRequestParametersParser parametersParser = new DataCollectorRequestParametersParser();

	private AccountIdentificationService accountIdentificationService;

	/**
	 * Keyed by capability version because the disable instruction depends on it. An entry is
	 * filled on the first miss and never removed. The map is synchronized because concurrent
	 * requests share it.
	 */
	private Map<MOBILE_DC_CAPABILITY, String> disableResponseCache = Collections.synchronizedMap(new HashMap<MOBILE_DC_CAPABILITY, String>());

	private MobileStats mobileStats;

	private ConfigurationInstructionBuilder configurationInstructionBuilder;
	
	private DataCollectorResponseMessageSerializer dataCollectorResponseMessageSerializer;

	
	public AccountKeyAuthFilter() {
	}

	@Override
	public void init(final FilterConfig fConfig) throws ServletException {
	}

	/**
	 * Process a given request 
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
		// The try also wraps the downstream chain. An exception thrown by later filters or the
		// servlet lands in the catch below and becomes a 500 with the exception message as body.
		try {
			
			String accountKey = parametersParser.getAccountKey((HttpServletRequest)request);
			boolean authenticated = getAccountIdentificationService().isValidKey(accountKey);
				
			if (authenticated){
				if (logger.isTraceEnabled()) { logger.trace("Mobile with account_key={} is authenticated", accountKey); }
				filterChain.doFilter(request, response);		
			} else {
				
				// An absent or unknown capability_ver falls back to IOS_SDK_1_0 in the parser, so
				// a disable instruction is still produced.
				MOBILE_DC_CAPABILITY capabilityVersion = parametersParser.getCapabilityVersion((HttpServletRequest)request);
				String disableConfiguration = getDisableConfiguration(capabilityVersion);
				// The invalid request is answered here and never reaches the rest of the chain, so
				// no message is handed on for processing.
				response.getWriter().print(disableConfiguration);
				((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json");
				if (logger.isTraceEnabled()) { logger.trace("Sending disable instruction to app_key={}", accountKey); }
				
				// report invalid app key
				getMobileStats().reportValue(MobileStatsType.REQUEST_WITH_INVALID_ACCOUNT_KEY, 1L);
			}
			
		} catch (Exception e) {
			// Any failure ends here, including a failed service lookup or a failure to build or
			// serialize the disable instruction.
			logger.error("error occurred", e);
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().print(e.getMessage());
		}		
	}
	
	
	@Override
	public void destroy() {
		
	}
	
	/**
	 * initialize the account id service
	 */
	public AccountIdentificationService getAccountIdentificationService() {
		// The lookup runs only while the field is null, so a null lookup result is retried on the
		// next call.
		if (accountIdentificationService == null){
			accountIdentificationService = MdgSpringLookupHelper.getAccountIdentificationService();
		}
		return accountIdentificationService;
	}
	
	/**
	 * returns the full text of a disable configuration instruction in Json format
	 */
	private String getDisableConfiguration(MOBILE_DC_CAPABILITY capabilityVersion) throws Exception {
		
		// A cache hit returns the stored JSON without building or serializing anything.
		String responseStr = disableResponseCache.get(capabilityVersion);
		
		if (responseStr == null){
			
			// On a miss, one disable instruction is wrapped in a fresh response, serialized and
			// stored. Two requests missing at the same moment may each build and store it, and the
			// later put replaces the earlier one.
			DataCollectorInstruction instruction = getConfigurationInstructionBuilder().buildDisableConfiguration(capabilityVersion);
			DataCollectorResponse response = new DataCollectorResponse();
			response.addInstruction(instruction);
			
			responseStr = getDataCollectorResponseMessageSerializer().toString(response);
			disableResponseCache.put(capabilityVersion, responseStr);	
		}
		return responseStr;	
	}

	/**
	 * Same lazy lookup pattern as getAccountIdentificationService. The result is cached in the
	 * field after the first non-null lookup.
	 */
	private MobileStats getMobileStats() {
		if (mobileStats == null){
			mobileStats = MdgSpringLookupHelper.getMobileStats();
		}
		return mobileStats;
	}
	
	private ConfigurationInstructionBuilder getConfigurationInstructionBuilder() {
		if (configurationInstructionBuilder == null){
			configurationInstructionBuilder = MdgSpringLookupHelper.getConfigurationInstructionBuilder();
		}
		return configurationInstructionBuilder;
	}

	private DataCollectorResponseMessageSerializer getDataCollectorResponseMessageSerializer() {
		if (dataCollectorResponseMessageSerializer == null){
			dataCollectorResponseMessageSerializer = MdgSpringLookupHelper.getDataCollectorResponseMessageSerializer();
		}
		return dataCollectorResponseMessageSerializer;
	}
}
