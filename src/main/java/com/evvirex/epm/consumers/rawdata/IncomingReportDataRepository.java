/*
 * Accumulates static attribute values reported by endpoints, keyed by endpoint id, until
 * removeAttributes drains them. add turns each single-value attribute into a string through a
 * ValueTransformer chosen by attribute id, optionally encrypts private ones, and stores the result
 * in the endpoint's EndpointStaticAttributes. List attributes are stored as MultipleValues
 * instead. The transformer map is built once in the constructor and only read afterwards, while
 * add and removeAttributes share the endpoint map under the instance lock.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.EndpointStaticAttributes;
import com.evvirex.common.model.agent.AgentHealthStatus;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.core.Configurator;
import com.evvirex.system.common.PrivacyUtil;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe incoming report data repository. The repository holds the endpoint static attributes internally ready for server message.
 */
public class IncomingReportDataRepository {

	private static final Logger LOG = LoggerFactory.getLogger(IncomingReportDataRepository.class);

	/**
	 * holding the endpoint attributes in memory until they are removed from the repository.
	 */
	private Map<Integer, EndpointStaticAttributes>  endpointsAttributes;
	
	/**
	 * Maps attribute id to transformer; ids without an entry fall back to defaultTransformer.
	 */
	private Map<Integer, ValueTransformer> valueTransformers;
	
	private StringTransformer defaultTransformer = new StringTransformer();

    // attribute ids whose values are lists
    public static Set<Integer> LIST_ATTRIBUTES = Sets.newHashSet(6, 24, 2013);
	
	private PrivacyUtil privacyUtil;
			
	public IncomingReportDataRepository(Configurator configurator, PrivacyUtil privacyUtil) {
        this.endpointsAttributes = new HashMap<>();
        this.valueTransformers = new HashMap<>();
		this.privacyUtil = privacyUtil;
        // Quantizers from the configuration go in first, so the checks below keep a configured
        // quantizer for the memory ids, while ids 32015 and 1 are always overwritten.
        Map<Integer, SortedMap<Double, String>> quantizationConfiguration = configurator.getQuantizationConfiguration();
        for (Map.Entry<Integer,SortedMap<Double, String>> quantizationConfigEntry : quantizationConfiguration.entrySet()) {
            QuantizationTransformer quantizationTransformer = new QuantizationTransformer(quantizationConfigEntry.getValue());
            valueTransformers.put(quantizationConfigEntry.getKey(), quantizationTransformer);
        }
        
        // Add MemoryTransformer for memory attributes (value is in KB) unless already configured
        if (!valueTransformers.containsKey(8)) {
        	valueTransformers.put(8, new MemoryTransformer());
        }
        if (!valueTransformers.containsKey(32039)) {
            // For these two ids a value of zero or less becomes the given text instead of a size.
            valueTransformers.put(32039, new MemoryTransformer("Unlimited"));
        }
        if (!valueTransformers.containsKey(32038)) {
            valueTransformers.put(32038, new MemoryTransformer("No Reservation"));
        }

        valueTransformers.put(32015, new AgentHealthTransformer());

		valueTransformers.put(1, new UserNameTransformer());
	}

	/**
	 * Returns the number of distinct endpoints buffered since the last removeAttributes, not the
	 * number of attributes stored.
	 */
	public synchronized int add(int epId, int accountId, EndpointTypeDescriptor endPointType, List<IncomingReportMessage.AttributeData> attributes, boolean encryptValues) {
        EndpointStaticAttributes endpointStaticAttributes = endpointsAttributes.get(epId);
		// The endpoint entry is created before any attribute is processed, so it stays even if
		// every attribute fails.
		if(endpointStaticAttributes == null){
			endpointStaticAttributes = new EndpointStaticAttributes(epId,accountId,endPointType);
			endpointsAttributes.put(epId,endpointStaticAttributes);
		}

		for (IncomingReportMessage.AttributeData attributeData : attributes) {

			// Each attribute has its own try, so one bad value is logged and skipped while the
			// rest are still applied.
			try {
			    //values size is not 1 for attributes that holds multiple values
				if (isSingleValueAttribute(attributeData)) {

					final ValueTransformer transformer = getValueTransformer(attributeData.getAttributeId());
                    // Only the first element of the values array is transformed for single-value
                    // attributes; any further elements are ignored.
                    String value = transformer.transform(epId, attributeData.getAttributeId(), attributeData.getValues()[0]);
					
					if (value != null) {
					    // Encryption runs on the transformed string, and only when the caller asks
					    // for it and the id is private.
					    if (encryptValues && privacyUtil.isPrivateAttribute(attributeData.getAttributeId())) {
					    	value = privacyUtil.encryptValue(attributeData.getAttributeId(), value);
					    }
					    endpointStaticAttributes.updateAttributeValue(attributeData.getAttributeId(), value);
					} else {
						// A null result leaves any value already stored for this attribute
						// unchanged.
						LOG.error("failed to transform value [{}] for attributeId [{}] , value is throwen away", 
								new Object[]{attributeData.getValues()[0],attributeData.getAttributeId()});
					}
                } else {
                    // Schema 0 passes the whole values array as one MultipleValues. Otherwise
                    // values[0] must be an Object[] of items to add and values[1] an Object[] of
                    // items to remove; a wrong type or a shorter array throws into the catch
                    // below.
                    if (attributeData.getValueSchema() == 0) {
                        endpointStaticAttributes.updateAttributeValues(attributeData.getAttributeId(), new EndpointStaticAttributes.MultipleValues(attributeData.getValues()));
                    } else {
                        Object[] valuesToAdd = (Object[]) attributeData.getValues()[0];
                        Object[] valuesToRemove = (Object[]) attributeData.getValues()[1];
                        endpointStaticAttributes.updateAttributeValues(attributeData.getAttributeId(), new EndpointStaticAttributes.MultipleValues(valuesToAdd, valuesToRemove));
                    }
                }
			} catch (Exception e) {
			    LOG.error("failed to add attribute [{}] for epID [{}], Exception[{}]", new Object[]{attributeData, epId, e.getMessage()});
            }
        }

        return endpointsAttributes.size();
	}

	private ValueTransformer getValueTransformer(int attributeId) {
		ValueTransformer transformer = this.valueTransformers.get(attributeId);
		if(transformer == null) {
			// take default transformer
			transformer = defaultTransformer;
		}
		return transformer;
	}

	private boolean isSingleValueAttribute(IncomingReportMessage.AttributeData attributeData) {
	    // Only ids in LIST_ATTRIBUTES take the multi-value path; every other id is treated as
	    // single-valued, whatever its values array holds.
	    return !LIST_ATTRIBUTES.contains(attributeData.getAttributeId());
    }

    public synchronized Map<Integer, EndpointStaticAttributes> removeAttributes() {
		// Swaps in a new map under the lock, so the caller owns the returned map and later adds
		// start a fresh EndpointStaticAttributes per endpoint.
		Map<Integer, EndpointStaticAttributes> copy = this.endpointsAttributes;
		endpointsAttributes = new HashMap<>();
		return copy;
	}

	static interface ValueTransformer {
		/**
		 * @param value returned from first attribute value as extracted from IncomingReportMessage.AttributeData.getValues
		 */
		public String transform(int epId, int attributeId,  Object value);

	}

	/**
	 * Maps a number to the label of the first threshold, in the sorted map's key order, that is
	 * not below it.
	 */
	static class QuantizationTransformer implements ValueTransformer {

		private SortedMap<Double,String> quantizationConfig;

		QuantizationTransformer(SortedMap<Double,String> quantizationConfig) {
			this.quantizationConfig = quantizationConfig;
		}



		@Override
		public String transform(int epId, int attributeId,  Object value) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("quantizing " + value + " for attribute id " + attributeId);
			}

			// Non-numeric values are parsed as doubles; text that does not parse is returned
			// unchanged rather than quantized.
			if (!(value instanceof Number)) {
				final Double v1 = string2Double(value);
				if (null==v1){
					LOG.info("epId [{}] Failed to quantize attributeId[{}] quantize value will be [{}]", new Object[]{epId, attributeId, value});
					return value.toString();
				}
				value=v1;
			}

			Number number = (Number) value;

			// With thresholds {10.0: "low", 50.0: "mid"}, the value "30" parses to 30.0, fails 10
			// and matches 50, giving "mid"; 70 matches neither threshold.
			for(Map.Entry<Double,String> next : quantizationConfig.entrySet()) {

				if (number.doubleValue() <= next.getKey()) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("quantized value is " + next.getValue());
					}
					return next.getValue();
				}
			}


            LOG.info("epId [{}] Failed to quantize attributeId[{}] for value [{}]", new Object[]{epId, attributeId, value});
             // Above the highest threshold the result is null, so add logs it and drops the value.
             return null;
		}

		private Double string2Double(Object value) {
			Double retval = null;
			try {
				if (value != null) {
					retval = Double.parseDouble(value.toString());
				}
			} catch (NumberFormatException ignoreException) {

			}
			return retval;
		}
	}

	/**
	 * Translates the integer value to a more descriptive string based on the agent health status enum values
	 */
	static class AgentHealthTransformer implements ValueTransformer {

		@Override
		public String transform(int epId, int attributeId,  Object value) {
			try {
				// Anything but an Integer throws a ClassCastException here, which is logged and
				// turns into null, so add drops the value.
				int enumValue = ((Integer) value).intValue();
				return AgentHealthStatus.getNameById(enumValue);
			} catch (Exception ex) {
				LOG.error("failed to transform agent health [" + value + "] for epId [" + epId + "]", ex);
			}

			return null;
		}
	}

	static class StringTransformer implements ValueTransformer {

		@Override
		public String transform(int epId, int attributeId,  Object value) {
			// A null value becomes the string "null".
			return String.valueOf(value);
		}
	}

	static class UserNameTransformer implements ValueTransformer {

		@Override
		public String transform(int epId, int attributeId,  Object value) {
			// A non-String or null value throws, which add catches and logs for that attribute.
			return ((String)value).toLowerCase();
		}
	}

	/**
	 * Converts a size in kilobytes to a rounded text size: whole gigabytes above 1024 MB,
	 * otherwise the next of 128MB, 256MB, 512MB or 1GB.
	 */
	static class MemoryTransformer implements ValueTransformer {

		/**
		 * Stays null for the no-argument form, so zero and negative values are sized like any
		 * other.
		 */
		private String zeroValueDescription;
		
		public MemoryTransformer() {
		}
		
		public MemoryTransformer(String zeroValueDescription) {
			this.zeroValueDescription = zeroValueDescription;
		}

		private Double string2Double(String value) {
			Double retval = null;
			try {
				if (value != null) {
					retval = Double.parseDouble(value.toString());
				}
			} catch (NumberFormatException ignoreException) {
			}
			return retval;
		}

		@Override
		public String transform(int epId, int attributeId,  Object value) {
			// Non-numeric text that does not parse is returned as is; a null value throws, which
			// add catches.
			if (!(value instanceof Number)) {
				final Double v1 = string2Double(value.toString());
				if (null==v1){
					LOG.info("epId [{}] Failed to quantize attributeId[{}] quantize value will be [{}]", new Object[]{epId, attributeId, value});
					return value.toString();
				}
				value=v1;
			}

			Number number = (Number) value;
			double numberDouble = number.doubleValue();
			String out;
			if (numberDouble <= 0 && zeroValueDescription != null){
			    out = zeroValueDescription;
			} else {
	            // 2097152 KB gives 2048 MB, which is above 1024, so it becomes 2.0 and "2GB";
	            // 1536000 KB gives 1500 MB, then 1.46 rounds to "1GB".
	            numberDouble = numberDouble / 1024; //changing to megabytes
	            if (numberDouble > 1024) {
	                //more than gig
	                numberDouble = numberDouble / 1024;
	                int r = (int) Math.round(numberDouble);
	                out = r + "GB";
	            } else {
	                int r = (int) Math.round(numberDouble);
	                // Rounded megabytes are bucketed upward: 200 MB gives "256MB", 0 gives
	                // "128MB", and exactly 1024 MB is not above 1024, so it falls through to
	                // "1GB".
	                if (r <= (1024 / 8)) {
	                    out = "128MB";
	                } else if (r <= (1024 / 4)) {
	                    out = "256MB";
	                } else if (r <= (1024 / 2)) {
	                    out = "512MB";
	                } else {
	                    out = "1GB";
	                }
	            }
			}
            return out;
		}
	}
}
