/* Stand-in for the platform's UnmonitoredUsersSet: the unmonitored-users reports sent together in one message (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.List;

public class UnmonitoredUsersSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<UnmonitoredUsersMessages> items;

    private UnmonitoredUsersSet() {
    }

    public UnmonitoredUsersSet(List<UnmonitoredUsersMessages> items) {
        this.items = items;
    }
}
