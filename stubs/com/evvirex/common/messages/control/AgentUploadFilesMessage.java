/* Stand-in for the platform's AgentUploadFilesMessage: operator command asking an endpoint's agent to upload the listed files (written from its callers). */
package com.evvirex.common.messages.control;

import com.evvirex.common.messages.data.FilesListMessage;

public class AgentUploadFilesMessage extends AgentControlMessageBase {
    private static final long serialVersionUID = 1L;

    private int endpointID;
    private FilesListMessage filesList;

    private AgentUploadFilesMessage() {
    }

    public int getEndpointID() {
        return endpointID;
    }

    public FilesListMessage getFilesList() {
        return filesList;
    }
}
