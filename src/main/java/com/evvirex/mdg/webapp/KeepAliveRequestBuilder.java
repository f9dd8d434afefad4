/*
 * Builds a KeepAliveMessage that carries only the data-collector key. No other request parameters
 * are read, so populateRequestAttributes has an empty body.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.messages.KeepAliveMessage;

import javax.servlet.http.HttpServletRequest;

public class KeepAliveRequestBuilder extends DataCollectorRequestBuilder<KeepAliveMessage>
{
	public KeepAliveRequestBuilder(DataCollectorRequestParametersParser requestParametersParser, AccountIdentificationService accountIdentificationService)
    {
	    super(requestParametersParser, accountIdentificationService);
    }

	@Override
	protected KeepAliveMessage createNewRequest(DataCollectorKey dataCollectorKey)
	{
		return new KeepAliveMessage(dataCollectorKey);
	}

	@Override
	protected void populateRequestAttributes(HttpServletRequest request, KeepAliveMessage dataCollectorRequest)
	{
	}
}
