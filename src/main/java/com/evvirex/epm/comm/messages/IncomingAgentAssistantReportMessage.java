/*
 * Wraps attribute data that is already built as a report and stamps it with the caller's
 * timestamp.
 */
package com.evvirex.epm.comm.messages;

import java.util.List;

public class IncomingAgentAssistantReportMessage extends IncomingReportMessage {
    
	public IncomingAgentAssistantReportMessage(long timestamp,List<AttributeData> attributeData){
	    super(attributeData);
		setTimestamp(timestamp);
	}
}
