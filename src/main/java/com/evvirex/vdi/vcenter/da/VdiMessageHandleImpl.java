/*
 * Feeds VDI data from vCenter into EPM as attribute reports, measurement tuples, guest host-change
 * events and endpoint-id requests. Attribute sends first filter or re-key the incoming values
 * against the endpoint attributes in `daConfiguration`, then wrap them in an
 * `IncomingReportMessage` bound to the given context and pass it to `incomingMessageConsumer`.
 * Host endpoint ids are requested asynchronously through `asyncCommHandler`, with a bounded retry
 * that counts attempts in the `counter` argument. All four collaborators are injected through
 * setters and `updateConfiguration`, and each must be set before the send path that uses it runs.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.common.messages.epmservices.NewHostEPMessage;
import com.evvirex.common.projections.AttributeValue;
import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;
import com.evvirex.vdi.epm.IncomingVdiTupleMessage;
import com.evvirex.vdi.vcenter.common.VdiGuestHostChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.DAConfiguration;
import com.evvirex.vdi.vcenter.config.VDIConfiguration;
import com.google.common.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VDI implementation of {@link com.evvirex.vdi.vcenter.da.VdiMessageHandle} interface
 *
 */
public class VdiMessageHandleImpl implements VdiMessageHandle {

    /**
     * Receives both the attribute report messages and the measurement tuple messages built here.
     */
    private IncomingMessageConsumer incomingMessageConsumer;
    private AsyncCommHandler asyncCommHandler;
    /**
     * Upper bound for the retry counter in `requestEPIdForVdiHost`: a call is refused only when
     * `counter` exceeds 3, so a caller starting at 0 sends at most four requests (0, 1, 2, 3) and
     * the fifth call, with 4, stops.
     */
    private static final int MAX_REQUEST_HOST_EP_ID_COUNTER = 3;

    /**
     * Read on every attribute send by both filtering methods, so it must be set through
     * `updateConfiguration` before the first send; each call replaces the whole configuration.
     */
    private DAConfiguration daConfiguration;
    private EventBus eventBus;

    public void setAsyncCommHandler(AsyncCommHandler asyncCommHandler) {
        this.asyncCommHandler = asyncCommHandler;
    }

    private static Logger logger = LoggerFactory.getLogger(VdiMessageHandleImpl.class);

    public void setIncomingMessageConsumer(IncomingMessageConsumer incomingMessageConsumer) {
        this.incomingMessageConsumer = incomingMessageConsumer;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void updateConfiguration(DAConfiguration daConfiguration) {
        this.daConfiguration = daConfiguration;
    }

    @Override
    public void sendVdiGuestAttributesChangeMessage(VdiGuestContext context, Collection<AttributeValue> attributes) {
        logger.trace("Enter sendVdiGuestAttributesChangeMessage()::");

        // Only attributes configured for the VirtualMachine entity survive the filter; if none
        // survive, no message is sent.
        sendAttributesChangeMessage(context, createEntityAttributes(VDIEntityType.VirtualMachine, attributes));

        logger.trace("Exit sendVdiGuestAttributesChangeMessage()::" + " {}");
    }

    @Override
    public void sendVdiHostAttributesChangeMessageToGuest(VdiGuestContext context, Collection<AttributeValue> attributes) {
        logger.trace("Enter sendVdiHostAttributesChangeMessageToGuest()::");

        // Host attributes are re-keyed to the guest attribute ids configured as their copy targets
        // and then reported under the guest's context rather than the host's.
        sendAttributesChangeMessage(context, createEntityCopiedAttributes(VDIEntityType.HostSystem, VDIEntityType.VirtualMachine, attributes));

        logger.trace("Exit sendVdiHostAttributesChangeMessageToGuest()::");
    }

    @Override
    public void sendVdiHostAttributesChangeMessageToHost(VdiHostContext context, Collection<AttributeValue> attributes) {
        logger.trace("Enter sendVdiHostAttributesChangeMessageToHost()::");

        sendAttributesChangeMessage(context, createEntityAttributes(VDIEntityType.HostSystem, attributes));

        logger.trace("Exit sendVdiHostAttributesChangeMessageToHost()::");
    }


    /**
     * Asks for an endpoint id by host name without waiting; any reply is handed to the host
     * context, and timeouts or send failures re-enter this method with an advanced counter until
     * `MAX_REQUEST_HOST_EP_ID_COUNTER` is passed.
     */
    @Override
    public void requestEPIdForVdiHost(final VdiHostContext vdiHostContext, int counter) {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter requestEPIdForVdiHost()::{}", vdiHostContext.getHostUUID());
        }

        // The request is keyed by host name, so without a name there is nothing to ask for and no
        // retry is scheduled.
        if (vdiHostContext.getHostName() == null) {
            logger.error("Cannot get epId for for null host name");
            return;
        }

        if(counter > MAX_REQUEST_HOST_EP_ID_COUNTER) {
            logger.error("Cannot get epId for :: {}", vdiHostContext.getHostUUID());
            return;
        }

        NewHostEPMessage.Request getEPIdRequest = new NewHostEPMessage.Request(vdiHostContext.getHostName());
        // The pre-increment also changes the local `counter`, so the catch branch below retries
        // with the same advanced value; both retry paths therefore move toward the limit, which
        // bounds the recursion.
        final int innerCounter = ++counter;

        try {
            // Returns right after sending; the callback runs later, so the exit trace below does
            // not mean a reply has arrived.
            asyncCommHandler.sendRequestNoWait(getEPIdRequest, new Callback() {
                @Override
                public void onMessage(Serializable serializable) {
                    vdiHostContext.handleGetNewHostEPRequestResult(serializable);
                }

                @Override
                public void onTimeout() {
                    logger.error("Timeout on request for getting EPId for host {}", vdiHostContext.getHostUUID());
                    // Each timeout builds a fresh request in a new call, which is refused once the
                    // counter passes the limit.
                    requestEPIdForVdiHost(vdiHostContext, innerCounter);
                }
            });
        } catch (Exception e) {
            logger.error("fail to send requestEPIdForHost", e);
            // A send that throws is retried at once, recursively on the same thread, with the
            // already incremented counter.
            requestEPIdForVdiHost(vdiHostContext, counter);

        }

        if (logger.isTraceEnabled()) {
            logger.trace("Exit requestEPIdForVdiHost()::{}", vdiHostContext.getHostUUID());
        }
    }

    /**
     * Turns each attribute into one `AttributeData` holding its id and a single-element values
     * array. The list keeps input order and any duplicates, and the context is attached so the
     * consumer can tell which endpoint reported.
     */
    private void sendAttributesChangeMessage(ReportingComponentContext context, Collection<AttributeValue> attributes) {
        logger.trace("Enter sendAttributesChangeMessage()::");
        logger.trace("Sending for epId: {} the following attributes: {}", context.getEpID(), attributes);
        List<IncomingReportMessage.AttributeData> attributeData = new ArrayList<>();
        for (AttributeValue attribute : attributes) {
            IncomingReportMessage.AttributeData data = new IncomingReportMessage.AttributeData(); //Creating Data
            data.attributeId = attribute.getAttributeId();
            data.valueSchema = 0;
            data.values = new Object[]{attribute.getValue()};
            attributeData.add(data);
        }
        // An empty input, or one emptied by filtering, produces no message at all rather than an
        // empty report.
        if (attributeData.size() > 0) {
            IncomingReportMessage message = new IncomingReportMessage(attributeData);

            message.setReportingComponentContext(context);
            incomingMessageConsumer.handleMessage(message);
        } else {
            logger.trace("No attributes to send for the epId: {}", context.getEpID());
        }

        logger.trace("Exit sendAttributesChangeMessage()::");
    }

    /**
     * Posts the guest's endpoint id, the new host UUID and the host context version on the event
     * bus; subscribers run as that bus dispatches, and nothing here checks that the UUID differs
     * from the current host.
     */
    @Override
    public void sendVdiHostChangeMessage(VdiGuestContext vdiGuestContext, String newHostUUID, int vdiHostContextVersion) {
        logger.trace("Enter sendVdiHostChangeMessage()::");
        VdiGuestHostChangeEvent vdiGuestHostChangeEvent = new VdiGuestHostChangeEvent(vdiGuestContext.getEpID(), newHostUUID, vdiHostContextVersion);
        eventBus.post(vdiGuestHostChangeEvent);
        logger.trace("Exit sendVdiHostChangeMessage()::");
    }

    /**
     * Creates attributes for a particular entity which will be copied to a different entity
     *
     * @param copyFromEntityType VDI entity
     * @param copyToEntityType   to VDI entity
     * @param inputAttributes    collection of AttributeValue
     * @return collection of sent attributes
     */
    private Collection<AttributeValue> createEntityCopiedAttributes(VDIEntityType copyFromEntityType, VDIEntityType copyToEntityType, Collection<AttributeValue> inputAttributes) {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter createEntityCopiedAttributes():: copyFromEntityType: {}, copyToEntityType{} ,  inputAttributes: {}",
                    copyFromEntityType, copyToEntityType, inputAttributes);
        }
        List<AttributeValue> outputAttributes = new ArrayList<>();

        // Keyed by source attribute id; each entry gives the target id. For example, a host
        // attribute with id 5 whose entry has copy-to id 12 becomes `AttributeValue(12, value)`,
        // while ids with no entry are dropped without a log line.
        Map<Integer, VDIConfiguration.VDIEndpointAttribute> copiedEPAs = daConfiguration.getCopiedEndpointAttributes(copyFromEntityType, copyToEntityType);

        for (AttributeValue attributeValue : inputAttributes) {
            VDIConfiguration.VDIEndpointAttribute vdiEndpointAttribute = copiedEPAs.get(attributeValue.getAttributeId());
            if (vdiEndpointAttribute != null) {
                logger.debug("AttributeValue {} will be copied ", attributeValue);
                outputAttributes.add(new AttributeValue(vdiEndpointAttribute.getCopyToEpaId(), attributeValue.getValue()));
            }
        }

        logger.trace("Exit createEntityCopiedAttributes():: outputAttributes: {}", outputAttributes);
        return outputAttributes;
    }

    /**
     * Creates a collection of the given AttributeValues if they exists in the entity
     *
     * @param vdiEntityType   The entity type
     * @param inputAttributes Input attributes to check
     * @return AttributeValue collection that contains only attributes that exists in the entity
     */
    private Collection<AttributeValue> createEntityAttributes(VDIEntityType vdiEntityType, Collection<AttributeValue> inputAttributes) {
        logger.trace("Enter createSendAttributesList():: vdiEntityType: {},  inputAttributes: {}", vdiEntityType, inputAttributes);
        List<AttributeValue> outputAttributes = new ArrayList<>();

        // Only the keys are used here; the configured attribute objects themselves are not
        // consulted.
        Map<Integer, VDIConfiguration.VDIEndpointAttribute> entityTypeEPAs = daConfiguration.getEndpointAttributes(vdiEntityType);

        for (AttributeValue attributeValue : inputAttributes) {
            // Membership is tested by attribute id alone, so a value is passed through unchanged,
            // with no type or range check.
            if (entityTypeEPAs.containsKey(attributeValue.getAttributeId())) {
                outputAttributes.add(attributeValue);
            } else {
                // the attribute is not defined for this entity, so it is skipped
                logger.info("createEntityAttributes():: Attribute {} does not exist for entity {}", attributeValue, vdiEntityType);

            }
        }

        logger.trace("Exit createSendAttributesList():: outputAttributes: {}", outputAttributes);
        return outputAttributes;
    }

    /**
     * Measurements bypass all configuration filtering and are forwarded as one tuple message even
     * when the list is empty.
     */
    @Override
    public void sendMeasurements(ReportingComponentContext actualContext, List<VdiMeasurementsEvent.VdiMeasurement> measurements) {
        IncomingVdiTupleMessage message = new IncomingVdiTupleMessage(actualContext, measurements);
        logger.trace("Sending tuple message:: {}", message);
        incomingMessageConsumer.handleMessage(message);
    }
}
