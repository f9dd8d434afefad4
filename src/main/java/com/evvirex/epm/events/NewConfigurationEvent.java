/*
 * Event carrying a newly published agent configuration message.
 */
package com.evvirex.epm.events;

import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;

public class NewConfigurationEvent implements Event {

    private PublishNewAgentConfigurationMessage config;

    public NewConfigurationEvent(PublishNewAgentConfigurationMessage config) {
        // The message is stored as given and returned as the same reference.
        this.config = config;
    }

    public PublishNewAgentConfigurationMessage getConfig() {
        return config;
    }
}
