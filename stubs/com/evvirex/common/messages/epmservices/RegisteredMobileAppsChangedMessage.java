/* Stand-in for the platform's RegisteredMobileAppsChangedMessage: EPM services' notice that a mobile application key was registered or removed (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class RegisteredMobileAppsChangedMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appKey;
    private boolean created;
    private boolean deleted;

    private RegisteredMobileAppsChangedMessage() {
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
