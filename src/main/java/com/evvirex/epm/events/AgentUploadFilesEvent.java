/*
 * Event carrying one endpoint's ID and the list of files its agent should upload.
 */
package com.evvirex.epm.events;

import com.evvirex.common.messages.data.FilesListMessage;

public class AgentUploadFilesEvent implements Event {

    private int endpointID;
    private FilesListMessage filesList;

    public AgentUploadFilesEvent(int endpointID, FilesListMessage files_list) {
        this.endpointID = endpointID;
        // The message is stored as given, so the getter returns the caller's object itself.
        this.filesList = files_list;
    }

    public int getEndpointID() {
        return endpointID;
    }

    public FilesListMessage getFilesList() {
        return filesList;
    }
}
