/*
 * Decodes a JSON list of per-endpoint static attributes sent by the agent. An outer length prefix
 * is read and ignored, then the JSON arrives as a length-prefixed string and is mapped with a
 * shared ObjectMapper. Any mapping failure is logged and replaced by an empty list, so a malformed
 * payload does not fail construction.
 */
package com.evvirex.epm.comm.messages;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingEndpointAttributeMessage extends IncomingMessage {
    private static Logger LOG = LoggerFactory.getLogger(IncomingEndpointAttributeMessage.class);

    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves every message.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private List<ReportingEndpointStaticAttributes> endpointsAttributes;

    public IncomingEndpointAttributeMessage(InputStream is) throws IOException {
        readMessage(is);
    }

    private void readMessage(InputStream is) throws IOException {
        readLengthPrefix(is);
        String message = readLPString(is);
        // The anonymous TypeReference keeps the element type, so Jackson builds
        // ReportingEndpointStaticAttributes objects rather than maps.
        TypeReference<List<ReportingEndpointStaticAttributes>> tRef = new TypeReference<List<ReportingEndpointStaticAttributes>>() {};
        try {
            endpointsAttributes = MAPPER.readValue(message, tRef);
        } catch (Exception e) {

            LOG.error("Parsing error for EP: " + this.getEPID() + " json string: [{}]", message, e);
            endpointsAttributes = new ArrayList<>();
        }

    }

    public List<ReportingEndpointStaticAttributes> getReportingEndpointsAttributes() {
        return endpointsAttributes;
    }
}
