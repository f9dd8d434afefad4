/* Stand-in for the platform's AccountChangedMessage: EPM services' notice that an account was enabled or disabled (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class AccountChangedMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String accountKey;
    private boolean enabled;

    private AccountChangedMessage() {
    }

    public int getId() {
        return id;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
