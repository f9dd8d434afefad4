/*
 * Base for tuple messages: subclasses fill in the physical id and the list of tuples, and toString
 * renders them as an indented tree. Each tuple shows its virtual id and application type, then its
 * contextual attributes, then each measurement set with its timestamp and measurements.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.messages.data.TupleMessageAttributeData;
import com.evvirex.common.messages.data.TupleMessageMeasurementSet;
import com.evvirex.common.messages.data.TupleMessageTuple;

import java.util.ArrayList;
import java.util.List;

public abstract class IncomingTupleMessage extends IncomingMessage
{
	/**
	 * Has no setter here; it is assigned directly by subclasses or package code.
	 */
	protected int physicalId;

	/**
	 * Starts empty, so toString prints only the header line until tuples are added.
	 */
	protected List<TupleMessageTuple> incomingTuples = new ArrayList<>();

	protected IncomingTupleMessage()
	{
	}

	public final int getPhysicalId()
	{
		return physicalId;
	}

	public List<TupleMessageTuple> getIncomingTuples()
	{
		return incomingTuples;
	}

	@Override public final String toString()
	{
		// For one tuple holding one measurement, the output nests four tab levels: tuple fields at
		// one, section labels at two, the set timestamp at three and each measurement at four.
		StringBuilder s = new StringBuilder("tuple- physical: ").append(getPhysicalId()).append(", creation timestamp: ").append(getTimestamp()).append("\n");
		for(TupleMessageTuple tuple : incomingTuples)
		{
			s.append("\t").append("virtual:").append(tuple.getVirtualId()).append("\n");
			s.append("\t").append("application type:").append(tuple.getApplicationTypeId()).append("\n");
			s.append("\t\t").append("Data with new contextual set:\n");
			for(TupleMessageAttributeData contextualAttributeData : tuple.getContextuals())
			{
				s.append("\t\t\t").append("{").append(contextualAttributeData).append("}\n");
			}
			s.append("\t\t").append("Data:\n");
			for(TupleMessageMeasurementSet mad : tuple.getMeasurementSets())
			{
				s.append("\t\t\t").append("Timestamp: ").append(mad.getTimestamp()).append("\n");
				for(TupleMessageAttributeData tad : mad.getMeasurements())
				{
					s.append("\t\t\t\t").append("{").append(tad).append("}\n");
				}
			}
		}

		return s.toString();
	}

}
