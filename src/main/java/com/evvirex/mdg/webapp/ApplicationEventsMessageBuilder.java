/*
 * Builds an ApplicationEventsMessage from a gateway request. The base class parse fills the key
 * and shared fields, and this subclass then copies in the events parameter as a string.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.messages.ApplicationEventsMessage;

import javax.servlet.http.HttpServletRequest;

public class ApplicationEventsMessageBuilder extends DataCollectorRequestBuilder<ApplicationEventsMessage>{

 private static final String EVENTS = "events";

 public ApplicationEventsMessageBuilder(DataCollectorRequestParametersParser requestParametersParser, AccountIdentificationService accountIdentificationService) {
		super(requestParametersParser, accountIdentificationService);
 }
		
 @Override
 protected ApplicationEventsMessage createNewRequest(DataCollectorKey dataCollectorKey) {
	 return new ApplicationEventsMessage(dataCollectorKey);
 }

 @Override
 protected void populateRequestAttributes(HttpServletRequest request, ApplicationEventsMessage dataCollectorRequest) {
	 // Read through getStringParameter, so in a multipart request a zlib-compressed events part is
	 // inflated first. A missing parameter leaves events null.
	 String events = requestParametersParser.getStringParameter(request, EVENTS);
	 dataCollectorRequest.setEvents(events);
 }
}
