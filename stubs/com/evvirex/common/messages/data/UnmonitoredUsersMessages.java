/* Stand-in for the platform's UnmonitoredUsersMessages: an agent's JSON report of the users it does not monitor (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnmonitoredUsersMessages implements Serializable {
    private static final long serialVersionUID = 1L;

    public int epId;
    public List<String> users = new ArrayList<>();
}
