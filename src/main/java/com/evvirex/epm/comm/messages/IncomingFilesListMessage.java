/*
 * Decodes a files list sent by the agent: skips an outer length prefix, reads the JSON body as a
 * length-prefixed string and maps it to FilesListMessage. Unlike the endpoint attributes message,
 * a mapping failure is logged with the raw text and rethrown, since Jackson's parsing exceptions
 * are IOException subclasses, so construction fails.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.messages.data.FilesListMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingFilesListMessage extends IncomingMessage {
    private static Logger logger = LoggerFactory.getLogger(IncomingFilesListMessage.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private FilesListMessage filesListMessage;

    public FilesListMessage getFilesListMessage(){
        return filesListMessage;
    }

    public IncomingFilesListMessage(InputStream is) throws IOException {
        readLengthPrefix(is);
        String message = readLPString(is);
        try {
            filesListMessage = MAPPER.readValue(message, FilesListMessage.class);
        } catch (IOException e) {
            logger.warn("IncomingFilesListMessage failed to read message: " + message);
            throw e;
        }
        // Each decoded list is logged at info level.
        logger.info("IncomingFilesListMessage: " + filesListMessage);
    }
}
