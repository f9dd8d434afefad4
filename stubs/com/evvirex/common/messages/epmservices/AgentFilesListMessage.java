/* Stand-in for the platform's AgentFilesListMessage: an endpoint's files list forwarded to EPM services (written from its callers). */
package com.evvirex.common.messages.epmservices;

import com.evvirex.common.messages.data.FilesListMessage;

import java.io.Serializable;

public class AgentFilesListMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int endpointId;
    private FilesListMessage filesList;

    private AgentFilesListMessage() {
    }

    public AgentFilesListMessage(int endpointId, FilesListMessage filesList) {
        this.endpointId = endpointId;
        this.filesList = filesList;
    }
}
