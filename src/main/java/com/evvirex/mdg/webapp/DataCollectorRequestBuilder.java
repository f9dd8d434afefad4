/*
 * Template for turning a data collector HTTP request into a typed request message. parse builds a
 * DataCollectorKey from the account, device, package, capability and app key parameters, and lets
 * the subclass create the message from that key. It then fills the attributes every message shares
 * and finally lets the subclass add its own. All parameter reading goes through the shared parser,
 * and the account key is mapped to a numeric account id by the account identification service.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.system.common.utils.InetAddressUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataCollectorRequestBuilder<T extends DataCollectorRequest> {
	
	private static final Logger LOG = LoggerFactory.getLogger(DataCollectorRequestBuilder.class);

	//request parameters
	public static final String MSG_TYPE = "msg_type";
	public static final String CRASH_HASHES_PARAM_NAME = "crash-hashes";
	
	protected DataCollectorRequestParametersParser requestParametersParser;

	private AccountIdentificationService accountIdentificationService;


	protected DataCollectorRequestBuilder(DataCollectorRequestParametersParser requestParametersParser, AccountIdentificationService accountIdentificationService) {
		this.requestParametersParser = requestParametersParser;
		this.accountIdentificationService = accountIdentificationService;
	}
	
	/**
	 * parse a given servlet request
	 */
	protected T parse(final HttpServletRequest request) {
		
		LOG.trace("Enter parse()::");
		DataCollectorKey dataCollectorKey = extractDCKey(request);
		// The key is extracted first because subclasses construct their message from it. Subclass
		// attributes are filled last, so they may overwrite common ones.
		T newRequest = createNewRequest(dataCollectorKey);
		populateCommonRequestAttributes(request, newRequest);
		populateRequestAttributes(request, newRequest);
		LOG.trace("Exit parse():: request {}", newRequest);
		return newRequest;
	}

	/**
	 * creates a specific type request
	 */
	protected abstract T createNewRequest(DataCollectorKey dataCollectorKey);

	/**
	 * Populates the DataCollectorRequest object with  common request attributes which 
	 * are common to all data collector requests. 
	 */
	protected void populateCommonRequestAttributes(HttpServletRequest request, T dataCollectorRequest) {
		
		dataCollectorRequest.setConfigVersion(requestParametersParser.getConfigVersion(request));
		dataCollectorRequest.setExternalIP(extractExternalIP(request));
		dataCollectorRequest.setCrashKeys(extractCrashHashes(request));
		dataCollectorRequest.setPackageVersion(requestParametersParser.getPackageVersion(request));
		
	}

	/**
	 * Returns null when the parameter is missing or empty, or when splitting fails. Each of the
	 * four characters acts as a separator and empty tokens are dropped, so ["abc","def"] becomes
	 * {"abc","def"}.
	 */
	private String[] extractCrashHashes(HttpServletRequest request) {
		
		String crashHashesStr = requestParametersParser.getStringParameter(request, CRASH_HASHES_PARAM_NAME);
		
		if (StringUtils.isNotEmpty(crashHashesStr)){
			try { 
				//split crash keys by ',"[] characters
				return StringUtils.split(crashHashesStr, ",\"[]");
				
			} catch (Exception e){
				LOG.error("failed extracting crashHashes["+crashHashesStr+"]", e);
			}
		}
		return null;
	}


	/**
	 * some request types may have additional attributes in the request. this method gives the option for extracting. 
	 */
	protected abstract void populateRequestAttributes(HttpServletRequest request, T dataCollectorRequest);

	/**
	 * Extract data collector unique key from the servlet request
	 */
	private DataCollectorKey extractDCKey(HttpServletRequest request) {
		
		String accountKey = requestParametersParser.getAccountKey(request);
		// Only the account id needs a service call. The remaining key fields are plain parameters,
		// and the capability falls back to IOS_SDK_1_0 when absent or unknown.
		int accountId = accountIdentificationService.getAccountId(accountKey);
		
		return new DataCollectorKey(	accountId,
										requestParametersParser.getDeviceId(request),
										requestParametersParser.getPackageName(request),
										requestParametersParser.getCapabilityVersion(request),
										requestParametersParser.getAppKey(request));
	}

	/**
	 * extract the external IP from the servlet request
	 */
	protected String extractExternalIP(final HttpServletRequest request){	
		// Protected so a subclass can derive the client address differently.
		return InetAddressUtil.getRemoteAddressFromRequest(request);
	}

}
