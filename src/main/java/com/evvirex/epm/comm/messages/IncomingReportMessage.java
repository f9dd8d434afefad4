/*
 * Holds a list of attribute values reported by an agent. Each AttributeData pairs an attribute id
 * with its values and a schema byte. Nothing here reads from a stream; instances are built from
 * lists passed to the constructors.
 */
package com.evvirex.epm.comm.messages;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingReportMessage extends IncomingMessage
{
	private static Logger LOG = LoggerFactory.getLogger(IncomingReportMessage.class);

	/**
	 * Starts empty for the no-arg constructor; the list constructors replace it with the caller's
	 * list, which may be null.
	 */
	protected List<AttributeData> attributeData = new ArrayList<>();

    protected IncomingReportMessage()
    {
    }
    
	public IncomingReportMessage(List<AttributeData> attributeData)
	{
		this.attributeData = attributeData;
	}
	
	/**
	 * Sets the timestamp after the list, so it replaces the clock time taken in the base
	 * constructor.
	 */
	public IncomingReportMessage(long timestamp, List<AttributeData> attributeData)
	{
		this(attributeData);
		setTimestamp(timestamp);
	}

	public List<AttributeData> getAttributeData()
	{
		return attributeData;
	}

	@Override
	public String toString()
	{
		// Each attribute goes on its own line; a null list prints as null.
		return "IncomingReportMessage{" +
				"attributeData=" + (attributeData == null ? null : Joiner.on("\n").join(attributeData)) +
				"} " + super.toString();
	}

	public static class AttributeData
	{
		public int attributeId;
		/**
		 * Defaults to 0 and has no setter; callers assign the public field directly.
		 */
		public byte valueSchema = 0;
		public Object[] values;

		public AttributeData()
		{
		}

		public int getAttributeId()
		{
			return attributeId;
		}

		public byte getValueSchema()
		{
			return valueSchema;
		}

		public Object[] getValues()
		{
			return values;
		}

		public void setValues(Object... values)
		{
			this.values = values;
		}

		public AttributeData(int attributeId, Object... values)
		{
			this.attributeId = attributeId;
			this.values = values;
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("AttributeData");
			sb.append("{attributeId=").append(attributeId);
			// valueSchema is not included in the output.
			sb.append(", values=").append(values == null ? "null" : Arrays.toString(values));
			sb.append('}');
			return sb.toString();
		}
	}
}
