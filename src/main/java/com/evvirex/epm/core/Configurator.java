/*
 * Abstract source of endpoint manager settings: subclasses supply listen, threading, buffer,
 * cycle, encryption and agent-facing values, and the protected constants name the configuration
 * keys. A static helper turns a quantization string into, for each attribute, a sorted map from
 * thresholds to labels.
 */
package com.evvirex.epm.core;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Configurator implements AgentContextConfiguration{

	// Configuration String Tokens
	protected final static String BATCH_AGENT_LOG_MAX_SIZE = "batchLogMaxSize";
	protected final static String EPM_ADDRESSES = "epmAddresses";
	protected final static String AGENT_EPM_ADDRESSES = "agentEpmAddresses";
	protected final static String VDI_IDENTIFICATION_ATTRIBUTES = "vdiIdentificationAttribute";
	protected final static String CLIENT_PATH_IDENTIFYING = "clientPathIdentificationAttributes";
	protected final static String STATIC = "staticAttributes";
	protected final static String SESSION_OTHER = "sessionOtherAttributes";
	protected final static String THREAD_IDLE_SLEEP_PERIOD = "threading.idle_sleep_period";
	protected final static String LISTEN_QUEUE_LENGTH = "comm.listen.backlog";
	protected final static String CYCLE_LENGTH = "cycle_length";
	protected final static String SM_CYCLE_LENGTH = "sm_cycle_length";
	protected final static String QUANTIZATION_CONFIGURATION = "quantizationConfiguration";
	protected final static String RAW_DATA_UPLOAD_CONFIGURATION = "raw_data_upload_configuration";
	protected final static String LISTENERS_CONFIGURATION = "listeners_configuration";
	protected final static String MAX_BUFFER_ALLOCATION = "maxBuffersAllowed";
	protected final static String CONFIG_DISRTIBUTION_PERIOD = "configDistributionPeriod";
	protected final static String ATTRIBUTE_FOR_SM = "attributeForSM";
	protected final static String UPDATE_BULK_SIZE = "update_bulk_size";
	protected final static String FINAL_AGENT_CONFIG_CACHE_SIZE ="finalAgentConfigCacheSize";
	protected final static String MAX_TTL_FOR_PENDING_REQUEST =  "maxTtlForPendingRequestInSec";


    public abstract byte[] getWindowsAgentHandshakeAttributesMetadata();
    public abstract byte[] getMacAgentHandshakeAttributesMetadata();

	public abstract byte[] getAgentEPMAddressList();

	public abstract int getThreadIdleSleepPeriod();
	
	public abstract int getListenQueueLength();
	
	public abstract Map<Integer, SortedMap<Double, String>> getQuantizationConfiguration();
	
	public abstract String getListenConfiguration();
	
	public abstract int getSMCycleLength();
		
	public abstract byte[] getUploadRawDataConfiguration();
	
	public abstract int getMaxBuffersAllowed();
	
	public abstract int getConfigDistributionPeriod();
	
	public abstract int getUpdateBulkSize();
	
	public abstract String getEncryptValuePrefix();
	
	public abstract String getEncryptValueSuffix();

	public abstract String getPrivacyKey();
	
	public abstract int[] getPrivateStaticAttributeList();

	public abstract int getFinalAgentConfigCacheSize();

	public abstract int getMaxTTLForPendingRequest();
	
	public abstract int getBatchAgentLogMaxSize();


	/**
	 * Entries are split on ';', and inside an entry ':', ',' and '-' all act as separators. For
	 * example "5:10,low,20,mid,high" maps attribute 5 to {10.0=low, 20.0=mid, MAX_VALUE=high}. A
	 * repeated attribute ID replaces the earlier entry, and an empty string throws
	 * NumberFormatException from parseInt.
	 */
	public static Map<Integer, SortedMap<Double, String>> quantizationConfigurationFromString(String configuration){
		String[] attrs = configuration.split(";");
		Map<Integer, SortedMap<Double, String>> quantizationConfiguration = new HashMap<>();

		for (String attr : attrs) {
			String[] parts = attr.split("[:,-]");
			int attribute = Integer.parseInt(parts[0]);
			
			SortedMap<Double, String> valueMap = parseSingleConfigurationValue(parts, 1);
			quantizationConfiguration.put(attribute, new TreeMap<>(valueMap));
		}

		quantizationConfiguration = new HashMap<>(quantizationConfiguration);

		return quantizationConfiguration;
	}

	/**
	 * Reads threshold and label pairs from startIndex up to, but not including, the last token,
	 * which always becomes the label under Double.MAX_VALUE. For parts ["5","10","low"], the loop
	 * adds 10.0=low and then MAX_VALUE=low as well.
	 */
	protected static SortedMap<Double,String> parseSingleConfigurationValue(String[] parts, int startIndex)
	{
		SortedMap<Double, String> valueMap = new TreeMap<>();
		for(int i = startIndex ; i < parts.length - 1 ; i+=2)
			valueMap.put(Double.parseDouble(parts[i]), parts[i+1]);

		valueMap.put(Double.MAX_VALUE, parts[parts.length - 1]);

		return valueMap;
	}
}
