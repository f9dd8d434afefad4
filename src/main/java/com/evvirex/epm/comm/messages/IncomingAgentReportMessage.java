/*
 * Decodes a binary agent report: a length prefix, an 8-byte timestamp that is read and dropped,
 * then attribute records until the prefix's byte count is used up. Each record holds a 4-byte
 * attribute ID, a schema byte, a value-type byte, and value lists that each start with a 2-byte
 * byte length. readValueList decodes these lists, and each record is appended to the inherited
 * attributeData.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.system.common.ds.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingAgentReportMessage extends IncomingReportMessage {
	
	private static Logger LOG = LoggerFactory.getLogger(IncomingAgentReportMessage.class);

	public IncomingAgentReportMessage(InputStream is) throws IOException {
		parseMessage(is);
	}

	protected void parseMessage(InputStream is) throws IOException {
		LOG.trace("Enter parseMessage()::");
		DataInputStream dis = new DataInputStream(is);
		int valueType;
		// totalLength counts the bytes after the prefix, and every read subtracts its size. For
		// example, the 8-byte timestamp plus one singular record of two ints (4+1+1+2+8=16 bytes)
		// gives a prefix of 24.
		int totalLength = readLengthPrefix(is);
		readLong(is); // timestamp

		totalLength -= 8;
		AttributeData ad;
		while (totalLength > 0) {
			int attrid = readInt(is);
			totalLength -= 4;
			// The schema is read as a signed byte so that -1 can be seen, while the type uses
			// read(), where -1 means end of stream. Both read from the same stream, so their
			// positions stay in step.
			byte valueSchema = dis.readByte();
			totalLength -= 1;
			valueType = is.read();
			if(valueType < 0){
				throw new IOException("error when reading valueType");
			}
			if(LOG.isTraceEnabled()){
				LOG.trace("parsing attrId[{}],valueSchema[{}],valueType[{}]",new Object[]{attrid,valueSchema,valueType});
			}
			totalLength--; // value type
			if (valueSchema == 0) { // singular value
				int sublistLength = readShort(is);
				totalLength -= 2; // sublist size
				totalLength -= sublistLength;
				ad = new AttributeData();
				ad.attributeId = attrid;
				ad.valueSchema = valueSchema;
				ad.values = readValueList(dis, is, valueType, sublistLength);
				attributeData.add(ad);
			}
			else if (valueSchema == 1) { // list: removed values, then added values
				int sublistLength = readShort(is);
				totalLength -= 2; // sublist size
				totalLength -= sublistLength;
				Object[] removeValueList = readValueList(dis, is, valueType, sublistLength);

				sublistLength = readShort(is);
				totalLength -= 2; // sublist size
				totalLength -= sublistLength;
				Object[] addValueList = readValueList(dis, is, valueType, sublistLength);
				ad = new AttributeData();
				ad.attributeId = attrid;
				ad.valueSchema = valueSchema;
				// On the wire the removed list comes first, but values stores the added list first
				// and the removed list second.
				ad.values = new Object[] { addValueList, removeValueList };
				attributeData.add(ad);
			}
			else if (valueSchema == -1) { // deleted: reported as an empty singular value
				ad = new AttributeData();
				ad.attributeId = attrid;
				ad.valueSchema = 0;
				ad.values = new Object[] { };
				attributeData.add(ad);
			}
		}
		
		LOG.trace("Exit parseMessage():: attributeData[{}]",attributeData);
	}

	/**
	 * Loops until the sublist's byte count is spent, subtracting each value's size on the wire: 4
	 * for int or float, 1 for boolean or byte, and 2 plus the length for a string. For example, 10
	 * bytes of type 3 holding "abc" twice gives two strings of 5 bytes each.
	 */
	private Object[] readValueList(final DataInputStream dis, InputStream is, int valueType, int sublistLength) throws IOException {
		
		if(LOG.isTraceEnabled()){
			LOG.trace("Enter readValueList():: valueType[{}] ,sublistLength[{}]",valueType,sublistLength);
		}
		List<Object> valueList = new ArrayList<Object>();
		while (sublistLength > 0) {
			switch (valueType) {
			case 0:
				// int
				valueList.add(readInt(is));
				sublistLength -= 4;
				break;
			case 1:
				// 4-byte float, stored as double
				sublistLength -= 4;
				// The raw int bits are reinterpreted as a float and then widened to Double.
				valueList.add(Double.valueOf(Float.intBitsToFloat(readInt(is))));
				break;
			case 2:
				// boolean
				sublistLength--;
				byte bool = dis.readByte();
				if ((char) bool == 'T') {
					valueList.add(true);
				}
				else if ((char) bool == 'F') {
					valueList.add(false);
				}
				else {
					// This is an unchecked exception, not an IOException, so it passes through the
					// parser's declared throws.
					throw new IllegalArgumentException("boolean value was expected, but instead we have " + bool);
				}
				break;
			case 3:
				// string
				Pair<String, Short> res = readSString(is);
				// The length is counted as a 2-byte prefix plus res.second.
				int length = 2 + res.second;
				valueList.add(res.first);
				sublistLength -= length;
				break;
			case 4:
				sublistLength--;
				// byte
				byte byteRead = dis.readByte();
				// Masking makes the byte unsigned, so a byte of -1 is stored as 255.
				valueList.add((short) ((short) byteRead & 0xff));
				break;
			default:
				throw new IllegalArgumentException("value type received " + valueType + " is unknown");
			}
		}
		LOG.trace("Exit readValueList():: valueList[{}]",valueList);
		return valueList.toArray();
	}
}
