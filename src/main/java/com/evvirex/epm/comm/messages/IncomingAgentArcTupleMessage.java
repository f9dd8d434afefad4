/*
 * Turns one agent message into validated tuples. A length prefix and a length-prefixed JSON string
 * are read, and Jackson maps the JSON to tuples while ignoring unknown fields. Each measurement's
 * attribute type is then swapped for the attribute ID configured for the tuple's activity, and
 * process and host resource names are checked against their enums. Measurements, sets and tuples
 * left empty are removed, and the survivors go to the inherited incomingTuples. The constructor
 * must read before it validates, and the shared physicalId field ends up holding the last tuple's
 * value.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.messages.data.ArcHostResourcesMeasurementType;
import com.evvirex.common.messages.data.ArcProcessResourcesMeasurementType;
import com.evvirex.common.messages.data.ArcTupleMessage;
import com.evvirex.common.messages.data.TupleMessageHostResources;
import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.messages.data.TupleMessageMeasurementSet;
import com.evvirex.common.messages.data.TupleMessageProcessResources;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.wellknownplaces.KnownNames;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingAgentArcTupleMessage extends IncomingAgentTupleMessageBase {

	private static Logger logger = LoggerFactory.getLogger(IncomingAgentArcTupleMessage.class);
    /**
     * Host log lines print this name so the reader knows where the full rejected message body was
     * written.
     */
    private static final String DISCARDED_MESSAGES_LOGGER_NAME = "com.evvirex.epm.DISCARDED_MESSAGES_LOGGER";
    private static final Logger DISCARDED_MESSAGES_LOGGER = LoggerFactory.getLogger(DISCARDED_MESSAGES_LOGGER_NAME);
    /**
     * This attribute type is the key used to look up the activity's own availability attribute ID
     * in the type-to-ID map.
     */
    private static final Integer AVAILABILITY_ATTR_ID = AttributeTypes.Monitored.Availability.getID();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		// Extra JSON fields sent by an agent are skipped instead of making readValue throw.
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public IncomingAgentArcTupleMessage(KnownNames.AGENT_VERSION version, InputStream is, AgentConfigurationManager agentConfigurationManager, MonitorConfigurationService monitorConfigurationService) throws IOException, TupleMessageException {
		super(version, agentConfigurationManager, monitorConfigurationService);
		// Any TupleMessageException from validation escapes the constructor, so no message object
		// exists for a payload that fails.
		List<TupleMessageTuple> tuples = readMessage(is);
		populateAndValidate(tuples);
	}

	// read proprietary message format into a list of tuples; basic validation is done here
	private List<TupleMessageTuple> readMessage(InputStream is) throws IOException, TupleMessageException {
		readLengthPrefix(is);	// length is actually ignored

		// The JSON body has its own length prefix, and that length decides how many bytes are
		// consumed.
		String message = readLPString(is);

		ArcTupleMessage tupleMessage;
		try {
			tupleMessage = MAPPER.readValue(message, ArcTupleMessage.class);
		} catch (IOException e) {
            // The raw text goes at error level to the discarded-message logger only, then the
            // original IOException is rethrown unchanged.
            printLogDiscardedMessage("IncomingAgentArcTupleMessage.readMessage", message, false);
			throw e;
		}
		return tupleMessage.getTuples();
	}

	// the tuples received from the agent are complete, except they don't have attribute IDs;
	// transform the tuples to handle agent-version-specific logic and do as many on-the-fly
	// validations as possible
    private void populateAndValidate(List<TupleMessageTuple> tuples) throws TupleMessageException {
        // Tuples are changed in place, and only those for which populateAndValidateTuple returns
        // true are kept.
        for (TupleMessageTuple tuple : tuples) {
			if (populateAndValidateTuple(tuple)) {
				if (logger.isTraceEnabled()) {
					logger.trace("populateAndValidate: tuple: {}",tuple);    
				}				
				incomingTuples.add(tuple);
			}
        }
    }

	// if it returns false, the tuple shall be discarded
	private boolean populateAndValidateTuple(TupleMessageTuple tuple) throws TupleMessageException {
        // The inherited field is overwritten by every tuple, so base-class checks made during this
        // tuple see its physical ID.
        physicalId = tuple.getPhysicalId();
		// The computed ID is written back into the tuple, so the attribute lookup below and later
		// consumers use it rather than the raw agent value.
		int activityId = calculateActivityId(tuple.getActivityId(), tuple.getMonitorId());
		tuple.setActivityId(activityId);
		
		// A rejected virtual ID discards the tuple before any measurement is touched.
		if (!validateVirtualId(tuple.getVirtualId())) {
			return false;
		}
		
		tuple.setSupportArc(true);
		AgentConfigurationActivityMonitoredAttributes monitoredAttributesForActivity = getAttributeIdsForActivity(activityId);
        // Explicit iterators let sets and measurements be removed during the walk; removing inside
        // a for-each loop would throw ConcurrentModificationException.
        Iterator<TupleMessageMeasurementSet> measurementSetIterator = tuple.getMeasurementSets().iterator();
		while (measurementSetIterator.hasNext()) {
			TupleMessageMeasurementSet measurementSet = measurementSetIterator.next();
			List<TupleMessageMeasurement> measurements = measurementSet.getMeasurements();
			if (measurements != null) {
                Iterator<TupleMessageMeasurement> iter = measurements.iterator();
				while (iter.hasNext()) {
					TupleMessageMeasurement measurement = iter.next();
			    	int maType = measurement.getAttributeId();
					// There are three outcomes: a positive ID replaces the type in place, zero or
					// less means the type isn't defined for the activity, and a missing key means
					// it is unknown. For example, type 5 mapped to 1203 becomes attribute 1203,
					// while type 5 mapped to 0 is removed.
					Integer maId = monitoredAttributesForActivity.getMaType2MaId().get(maType);
					if (maId != null) {
						if (maId > 0) {
							measurement.setAttributeId(maId);
						}
						else { // discarding measurement because maType not defined in the activity received
                            logger.info("populateAndValidateTuple: measurementSet -> measurements, maType not defined in activity {}, tuple: {}", maType, tuple.getShortDescription());
                            iter.remove();
						}
					} 
					else {
						// discard measurement if Attribute type id not found in tuple applicationTypeId fields
                        logger.info("populateAndValidateTuple: measurementSet -> measurements, maType id not found {} in tuple applicationTypeId fields, tuple: {}", maType, tuple.getShortDescription());
                        iter.remove();
					}
				}
			}
            // Availability is appended after mapping, with its ID taken from the map, and only when
            // the map holds that ID. A set holding only availability therefore survives.
            String availability = measurementSet.getAvailability();
            if (availability != null) {
                Integer availabilityAttrId = monitoredAttributesForActivity.getMaType2MaId().get(AVAILABILITY_ATTR_ID);
                if (availabilityAttrId == null) {
                    logger.info("populateAndValidateTuple: measurementSet -> availability, maType not defined in activity {}, tuple: {}", AVAILABILITY_ATTR_ID, tuple.getShortDescription());
                } else {
                    // A set sent with availability but no measurement list gets a new list
                    // attached to the set, so the added measurement is stored in it.
                    if (measurements == null) {
                        measurements = new ArrayList<>();
                        measurementSet.setMeasurements(measurements);
                    }
                    measurements.add(new TupleMessageMeasurement(availabilityAttrId, availability));
                }
            }

            // Sets holding only process or host resources, with no measurements, are also dropped
            // here, before their resources are checked.
            if (measurements == null || measurements.isEmpty()) {
				logger.info("populateAndValidateTuple: measurementSet -> has no measurements, tuple: {}", tuple.getShortDescription());
                measurementSetIterator.remove();
				continue;
			}

            // The resource checks run only on sets that survived, and they never remove the set
            // itself.
            validateProcessResources(tuple, measurementSet);
            validateHostResources(tuple, measurementSet);
        }

		// A tuple is kept only if at least one measurement set survived.
		if (tuple.getMeasurementSets().isEmpty()) {
			logger.info("populateAndValidateTuple: tuple has no measurement sets, discarding tuple, tuple: {}",tuple.getShortDescription());
			return false;
		}
		
		return true;
	}

    /**
     * Each process-resource measurement name must match an ArcProcessResourcesMeasurementType
     * constant exactly, since valueOf is case-sensitive, and a name that fails is removed from the
     * map through its key-set iterator.
     */
    private void validateProcessResources(TupleMessageTuple tuple, TupleMessageMeasurementSet measurementSet) {
        List<TupleMessageProcessResources> processesResources = measurementSet.getProcessesResources();
        if (processesResources != null) {
            for (TupleMessageProcessResources prc : processesResources) {
                Iterator<String> iter = prc.getMeasurements().keySet().iterator();
                while (iter.hasNext()) {
                    String prcMeasurement = iter.next();

                    try {
                        ArcProcessResourcesMeasurementType.valueOf(prcMeasurement);
                    } catch (IllegalArgumentException e) {
                        logger.info("validateProcessResources: measurementSet -> processesResources -> measurements, ArcProcessResourcesMeasurementType not defined {}, tuple: {}", prcMeasurement, tuple.getShortDescription());
                        iter.remove();
                    }
                }
            }
            // The list becomes null only when it has no process entries; entries whose measurement
            // maps were emptied stay in it.
            if (processesResources.isEmpty()) {
                logger.info("validateProcessResources: measurementSet -> processesResources is empty and was removed,  tuple: {}", tuple.getShortDescription());
                measurementSet.setProcessesResources(null);
            }
        }
    }

    /**
     * Host-resource names are checked the same way, and the whole host-resources block is also
     * removed when its map is null.
     */
    private void validateHostResources(TupleMessageTuple tuple, TupleMessageMeasurementSet measurementSet) {
        TupleMessageHostResources hostResources = measurementSet.getHostResources();
        if (hostResources != null) {
            Map<String, Float> measurements = hostResources.getMeasurements();
            if (measurements != null) {
                Iterator<String> iter = measurements.keySet().iterator();
                while (iter.hasNext()) {
                    String hostResourcesMeasurement = iter.next();

                    try {
                        ArcHostResourcesMeasurementType.valueOf(hostResourcesMeasurement);
                    } catch (IllegalArgumentException e) {
                        logger.info("validateHostResources: measurementSet -> hostResources -> measurements, ArcHostResourcesMeasurementType not defined {}, tuple: {}", hostResourcesMeasurement, tuple.getShortDescription());
                        iter.remove();
                    }
                }
            }
            if (measurements == null || measurements.isEmpty()) {
                logger.info("validateHostResources: measurementSet -> hostResources not contains measurements and was removed,  tuple: {}", tuple.getShortDescription());
                measurementSet.setHostResources(null);
            }
        }
    }

    /**
     * isWarn picks warn or error for both loggers, and the host logger gets only a pointer while
     * the dedicated logger gets the full text.
     */
    private void printLogDiscardedMessage(String discardedBy, String tupleMessage, boolean isWarn) {
        final String hostLoggerMessage = "Discarding message. message is logged in the logger: " + DISCARDED_MESSAGES_LOGGER_NAME;
        final String discardedTuplesLoggerMessage = "Tuple discarded by " + discardedBy + ": \n" + tupleMessage;
        if (isWarn) {
            logger.warn(hostLoggerMessage);
            DISCARDED_MESSAGES_LOGGER.warn(discardedTuplesLoggerMessage);
        } else {
            logger.error(hostLoggerMessage);
            DISCARDED_MESSAGES_LOGGER.error(discardedTuplesLoggerMessage);
        }
    }
}
