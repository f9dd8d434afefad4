/*
 * Builds a command message named UploadFiles followed by the file list serialized to JSON by
 * Jackson. Both are written as length-prefixed UTF-8 strings, and one static mapper serves every
 * instance.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.messages.data.FilesListMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class OutgoingUploadFilesCommandMessage extends OutgoingCommandMessage {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public OutgoingUploadFilesCommandMessage(int epid, FilesListMessage filesListMessage) throws IOException {
        super(epid);
        writeLPString("UploadFiles");
        writeLPString(MAPPER.writeValueAsString(filesListMessage));
    }
}
