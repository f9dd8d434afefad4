/*
 * Builds a HandshakeAttributesMessage for a data-collector key by supplying the two hooks that its
 * base builder declares. populateRequestAttributes reads the attributes request parameter as a
 * JSON string and parses it through ApplicationEventFactory. It then stores both the raw string
 * and the parsed event on the message.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.messages.HandshakeAttributesMessage;
import com.evvirex.mdg.jda.events.EndpointAttributesApplicationEvent;
import com.evvirex.mdg.jda.factories.ApplicationEventFactory;

import javax.servlet.http.HttpServletRequest;

public class HandshakeAttributesMessageBuilder extends DataCollectorRequestBuilder<HandshakeAttributesMessage>
{
    private static final String ATTRIBUTES = "attributes";

    private ApplicationEventFactory applicationEventFactory = new ApplicationEventFactory();

    public HandshakeAttributesMessageBuilder(DataCollectorRequestParametersParser requestParametersParser, AccountIdentificationService accountIdentificationService)
    {
        super(requestParametersParser, accountIdentificationService);
    }

    @Override
    protected HandshakeAttributesMessage createNewRequest(DataCollectorKey dataCollectorKey)
    {
        return new HandshakeAttributesMessage(dataCollectorKey);
    }

    @Override
    protected void populateRequestAttributes(HttpServletRequest request, HandshakeAttributesMessage dataCollectorRequest)
    {
        String jsonString = requestParametersParser.getStringParameter(request, ATTRIBUTES);
        // Parsing happens before either setter, so a parse exception leaves the message without
        // attributes and propagates to the caller.
        EndpointAttributesApplicationEvent parsesAttributes = applicationEventFactory.parseHandshakeAttributes(0, jsonString);
        dataCollectorRequest.setAttributesRawData(jsonString);
        dataCollectorRequest.setAttributes(parsesAttributes);
    }
}
