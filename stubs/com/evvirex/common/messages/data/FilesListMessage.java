/* Stand-in for the platform's FilesListMessage: the files an agent lists, read from and written to the agent as JSON (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilesListMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<String> files = new ArrayList<>();

    @Override
    public String toString() {
        return "FilesListMessage" + files;
    }
}
