/*
 * Decodes an agent tuple message from a binary stream into TupleMessageTuple objects, all inside
 * the constructor. parseTupleData walks nested length-prefixed sections (message, virtual, tuple
 * type, contextual block, measurement block) and passes each level to the next method down, ending
 * in readAttributeValueFromMessage for every single value. Five int fields hold the bytes left at
 * each nesting level; reads subtract their size from the counters, and each loop ends when its own
 * counter reaches zero or below. Which attribute ids to expect, and in what order, comes from
 * configuration looked up through the base class.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.messages.data.TupleMessageMeasurementSet;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.monitors.MonitorConfigurationServiceFactory;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingAgentTupleMessage extends IncomingAgentTupleMessageBase {

	private static Logger logger = LoggerFactory.getLogger(IncomingAgentTupleMessage.class);

	/**
	 * Attribute ids passed to readAttributeValueFromMessage when reading the monitor id and
	 * activity id that open every contextual entry; inside that method the id is used only in log
	 * and error messages.
	 */
	private static final int MONITOR_ATTR_ID = -3;
	private static final int ACTIVITY_ATTR_ID = -4;

	/**
	 * Payload size per value type, indexed by the type byte, e.g. type 1 costs 4 bytes; the string
	 * entry is 0 because a string's size is taken from the string as it is read.
	 */
	private int[] valueTypeLength = new int[] { 4, 4, 1, 0, 1 }; // offset=type: 0=int, 1=double, 2=boolean, 3=string, 4=byte

	/**
	 * Remaining byte counts for the whole message, the current virtual, the current tuple type,
	 * the current contextual block and the current measurement block; they only have meaning
	 * during parsing and are updated as reads happen.
	 */
	private int totalLength;
	private int virtualLength;
	private int tupleTypeLength;
	private int contextualsLength;
	private int allMAsLength;

	/**
	 * When true, every measurement set is preceded by an 8-byte timestamp.
	 */
	private boolean containsMeasurementsTimestamp = false;

	protected DataInputStream dis;
	private InputStream is;

	/**
	 * The whole message is parsed here, so a constructed instance already holds its tuples; both
	 * stream fields are cleared afterwards, so the parsing methods, which read through these
	 * fields, cannot be reused once construction finishes.
	 */
	public IncomingAgentTupleMessage(KnownNames.AGENT_VERSION version, InputStream is,AgentConfigurationManager agentConfigurationManager, boolean containsMeasurementsTimestamp) throws IOException, TupleMessageException {
		super(version, agentConfigurationManager, MonitorConfigurationServiceFactory.getMonitorConfigurationService());
		this.is = is;
		this.dis = new DataInputStream(is);
		this.version = version;
		this.containsMeasurementsTimestamp = containsMeasurementsTimestamp;
		this.agentConfigurationManager = agentConfigurationManager;
		parseTupleData();
		dis = null;
		this.is = null;
	}
	
	protected void parseTupleData() throws IOException, TupleMessageException {
		// The message length prefix sets the overall budget; the following long is read only to
		// advance the stream, and its 8 bytes and the physical id's 4 bytes are taken off that
		// budget before the virtual loop starts.
		totalLength = readLengthPrefix(is);
		readLong(is);
		totalLength -= 8; // long length;
		physicalId = readInt(is);
		totalLength -= 4; // int length
		if (logger.isTraceEnabled()) {
			logger.trace("physicalId " + physicalId);
		}
		// Each virtual section starts with its own length, which includes the 4-byte virtual id,
		// hence that id is also subtracted from virtualLength.
		while (totalLength > 0) {
			virtualLength = readInt(is);
			totalLength -= 4; // int length
			int virtualID = readInt(is);
			totalLength -= 4; // int length
			virtualLength -= 4; // int length
			if (logger.isTraceEnabled()) {
				logger.trace("virtualID " + virtualID);
			}
			// The tuples are read before the id is checked so that a rejected virtual's bytes are
			// still consumed and the next section starts at the right position; only accepted
			// virtuals reach incomingTuples.
			List<TupleMessageTuple> tuplesPerVirtual = readTuplesPerVirtual(virtualID);
			if (validateVirtualId(virtualID)) {
				incomingTuples.addAll(tuplesPerVirtual);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Agent Incoming Tuple Message: " + this);
		}
	}

	/**
	 * Reads tuple-type sections until the virtual's budget is used up; each starts with a length
	 * and a one-byte type, and that type byte is counted inside tupleTypeLength itself.
	 */
	private List<TupleMessageTuple> readTuplesPerVirtual(int virtualID) throws IOException, TupleMessageException {
		List<TupleMessageTuple> tuplesPerVirtual = new ArrayList<>();
		while (virtualLength > 0) {
			tupleTypeLength = readInt(is);
			totalLength -= 4; // int length
			virtualLength -= 4; // int length
			byte tupleType = dis.readByte();
			totalLength -= 1; // tuple type
			virtualLength--;
			tupleTypeLength -= 1;
			logger.trace("tupleType {}", tupleType);
			tuplesPerVirtual.addAll(readTuplesPerTupleType(virtualID, tupleType));
		}
		logger.trace("Exit readAttributesInVirtual()::tuplesPerVirtual[{}]", tuplesPerVirtual);
		return tuplesPerVirtual;
	}

	/**
	 * The type byte is read as unsigned, e.g. byte -1 becomes application type 255, and that value
	 * selects the contextual ids to expect. Each contextual block holds entries of monitor id,
	 * activity id, contextual values and measurement sets; an entry becomes a tuple only if it
	 * yields at least one measurement set.
	 */
	private List<TupleMessageTuple> readTuplesPerTupleType(int virtualID, byte tupleType) throws TupleMessageException, IOException {
		List<TupleMessageTuple> tuples = new ArrayList<>();
		int applicationTypeId = tupleType & 0xff;
		if (logger.isDebugEnabled()) {
			logger.debug("Enter readAttributesForTupleType()::physicalId [{}], virtualID [{}] ,  applicationTypeId[{}]", physicalId, virtualID, applicationTypeId);
		}
		SortedSet<Integer> ctx4appType = getContextualAttributesForApplicationType(applicationTypeId);
		while (tupleTypeLength > 0) {
			contextualsLength = readInt(is);
			totalLength -= 4; // int length
			virtualLength -= 4; // int length
			tupleTypeLength -= 4; // int length

			while (contextualsLength > 0) {
				// These reads follow the wire order; swapping any of these calls would misalign
				// every value after it.
				int monitorId = readMonitorId();
				int activityId = readActivityId(monitorId);
				if (logger.isDebugEnabled()) {
					logger.debug("reading tuple information for monitor [{}] , activity [{}]", monitorId, activityId);
				}
				List<TupleMessageContextualAttributeData> tupleCtx = readContextualAttributes(ctx4appType);
				List<TupleMessageMeasurementSet> tupleMeasurments = readAllMonitoredAttributes(activityId);
				if (tupleMeasurments.size() > 0) {
					TupleMessageTuple tuple = new TupleMessageTuple(physicalId, virtualID, tupleType, tupleCtx, tupleMeasurments);
					tuple.setActivityId(activityId);
					tuple.setMonitorId(monitorId);
					tuples.add(tuple);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("physicalId [{}], virtual [{}] didnt sent measurements for applicationTypeId [{}]", physicalId, virtualID, tupleType);
					}
				}

			}
		}
		return tuples;
	}

	/**
	 * Reads one value per configured contextual id in the set's iteration order; null values
	 * (schema 0) are skipped, and strings longer than 65535 characters are logged and dropped
	 * after their bytes were already consumed.
	 */
	private List<TupleMessageContextualAttributeData> readContextualAttributes(SortedSet<Integer> ctx4appType) throws IOException, TupleMessageException {
		List<TupleMessageContextualAttributeData> tupleContextuals = new ArrayList<>();
		for (Integer ctxID : ctx4appType) {
			Object ctxValue = readAttributeValueFromMessage(ctxID);
			if (ctxValue != null) {
				if (ctxValue instanceof String) {
					if (((String) ctxValue).length() > 65535) {
						logger.warn("dropping ctx value for physicalId[{}], ctxId[{}] since ctx value length is bigger than [{}]",
								physicalId, ctxID, 65535);
						continue;
					}
				}
				tupleContextuals.add(new TupleMessageContextualAttributeData(ctxID, ctxValue));
			}
		}
		return tupleContextuals;
	}

	/**
	 * A wire activity id of 0 is resolved to the monitor's general activity by
	 * calculateActivityId.
	 */
	private int readActivityId(int monitorId) throws IOException, TupleMessageException {
		Integer activityId = (Integer) readAttributeValueFromMessage(ACTIVITY_ATTR_ID);
		return calculateActivityId(activityId, monitorId);
	}

	private int readMonitorId() throws IOException, TupleMessageException {
		return (Integer) readAttributeValueFromMessage(MONITOR_ATTR_ID);
	}

	/**
	 * When the activity has monitored attribute ids, a length-prefixed block follows holding
	 * repeated measurement sets, each an optional timestamp then one value per configured id in
	 * getMaIds order. Sets whose values are all absent or belong to non-positive ids are dropped.
	 * With no ids, nothing is read and the empty result means the caller builds no tuple.
	 */
	private List<TupleMessageMeasurementSet> readAllMonitoredAttributes(int activityId) throws IOException, TupleMessageException {
		AgentConfigurationActivityMonitoredAttributes mas4activity = getAttributeIdsForActivity(activityId);
		List<TupleMessageMeasurementSet> result = new ArrayList<>();
		if (mas4activity.getMaIds().size() > 0) {
			allMAsLength = readInt(is);
			totalLength -= 4; // int length
			virtualLength -= 4; // int length
			tupleTypeLength -= 4; // int length
			contextualsLength -= 4; // int length
			while (allMAsLength > 0) {
				List<TupleMessageMeasurement> maDataList = new ArrayList<>();
				long timestamp = readTimestampIfNeeded();

				for (Integer maId : mas4activity.getMaIds()) {
					Object monitoredAttrValue = readAttributeValueFromMessage(maId);
					if (monitoredAttrValue != null) {
						// The value of a non-positive id has still been consumed from the stream,
						// but it is logged as an error instead of stored.
						if (maId > 0) {
							maDataList.add(new TupleMessageMeasurement(maId, monitoredAttrValue));
						} else {
							logger.error("physicalId: [{}], unexpected state : activityId [{}] ,attribute id is [{}], where as there is a value [{}] in the tuple (schema != 0).This indicates there might be a configuration problem, possibly of previous versions",
									physicalId, activityId, maId,monitoredAttrValue);
						}
					}

				}
				if (!maDataList.isEmpty()) {
					result.add(new TupleMessageMeasurementSet(maDataList, timestamp));
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("physicalId [{}] didnt sent measurements for activity [{}]", physicalId, activityId);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns Long.MAX_VALUE when the message carries no timestamps; otherwise reads 8 bytes and
	 * charges them to all five counters.
	 */
	private long readTimestampIfNeeded() throws IOException {
		long timestamp = Long.MAX_VALUE;
		if (containsMeasurementsTimestamp) {
			timestamp = readLong(is);
			if (logger.isTraceEnabled()) {
				logger.trace("reading timestamp from message. timestamp: " + timestamp);
			}

			totalLength -= 8; // long length
			virtualLength -= 8; // long length
			tupleTypeLength -= 8; // long length
			allMAsLength -= 8; // long length
			contextualsLength -= 8; // long length

		}

		return timestamp;
	}

	/**
	 * Each value is a schema byte, then, if the schema is nonzero, a type byte and the payload.
	 * Schema 0 yields null, schema 1 one value, anything else throws. The bytes read are
	 * subtracted from all five counters, e.g. schema 1 with type 0 (int) costs 1 + 1 + 4 = 6;
	 * schema 0 costs 1; a string whose readSString count is 3 costs 1 + 1 + 2 + 3 = 7.
	 */
	private Object readAttributeValueFromMessage(int attributeId) throws IOException, TupleMessageException {
		if (logger.isTraceEnabled()) {
			logger.trace("Enter readAttributeFromMessage():: attributeId [{}]", attributeId);

		}
		Object attributeValue = null;
		int substractLength = 0;
		byte valueSchema = dis.readByte(); // 1 byte
		substractLength += 1;

		int valueType = 0;
		if (valueSchema != 0) {
			// is.read() returns -1 at end of stream, which is reported as an IOException rather
			// than used as an index.
			valueType = is.read();
			if (valueType < 0) {
				throw new IOException("physicalId:[" + physicalId + "] invalid valueType[" + valueType + "] when reading attribute[" + attributeId + "]");
			}
			substractLength += 1;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("reading attribute from message. id: " + attributeId + ", schema: " + valueSchema + ", type: " + valueType);
		}

		if (valueSchema == 0) {
			// Do nothing. There is no data following.
		} else if (valueSchema == 1) {
			int length2Deduct = valueTypeLength[valueType];
			// Strings are read here rather than through readSingleValue so their real size, two
			// prefix bytes plus the count readSString returns, can replace the table entry of 0.
			if (valueType == 3) { // String
				Pair<String, Short> res = readSString(is);
				length2Deduct = 2 + res.second;
				attributeValue = res.first;
			} else {
				attributeValue = readSingleValue(valueType);
			}
			substractLength += length2Deduct;
		} else {
			String message = "physicalId:[" + physicalId + "] Unexpected schema value " + valueSchema + " when reading attribute "
					+ "from message; attribute id: " + attributeId + ", type: " + valueType + ". Unable to parse tuple message.";
			logger.error(message);
			throw new TupleMessageException(message);
		}
		totalLength -= substractLength;
		virtualLength -= substractLength;
		tupleTypeLength -= substractLength;
		contextualsLength -= substractLength;
		allMAsLength -= substractLength;
		if (logger.isTraceEnabled()) {
			logger.trace("Exit readAttributeFromMessage():: attributeValue [{}]", attributeValue);
		}
		return attributeValue;
	}

	/**
	 * Decodes one payload by type; every unknown type throws IllegalArgumentException, as does a
	 * boolean byte other than 'T' or 'F'.
	 */
	private Object readSingleValue(int valueType) throws IOException {
		Object value;
		switch (valueType) {
		case 0:
			value = readInt(is);
			break;
		case 1:
			// The 4 bytes are float bits, widened to Double after conversion.
			value = Double.valueOf(Float.intBitsToFloat(readInt(is)));
			break;
		case 2:
			byte bool = dis.readByte();
			if ((char) bool == 'T') {
				value = Boolean.TRUE;
			} else if ((char) bool == 'F') {
				value = Boolean.FALSE;
			} else {
				throw new IllegalArgumentException("physicalId:" + physicalId + "boolean value was expected, but instead we have " + bool);
			}
			break;
		case 3:
			Pair<String, Short> res = readSString(is);
			value = res.first;
			break;
		case 4:
			byte byteRead = dis.readByte();
			// The byte is read as unsigned into a Short, e.g. 0xFF gives 255 rather than -1.
			value = ((short) (((short) byteRead) & 0xff));
			break;
		default:
			throw new IllegalArgumentException("physicalId:" + physicalId + "value type received " + valueType + " is unknown");

		}
		return value;
	}
}
