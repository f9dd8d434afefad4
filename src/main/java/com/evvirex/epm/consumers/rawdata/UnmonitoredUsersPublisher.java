/*
 * Wraps a list of UnmonitoredUsersMessages into one UnmonitoredUsersSet and sends it to the
 * UnmonitoredUsersQueue destination, logging how many items were sent.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.UnmonitoredUsersMessages;
import com.evvirex.common.messages.data.UnmonitoredUsersSet;
import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnmonitoredUsersPublisher extends BasePublisher {
    private static Logger LOG = LoggerFactory.getLogger(UnmonitoredUsersPublisher.class);

    public UnmonitoredUsersPublisher(CLApi clApi) {
        super(clApi);
    }

    public void send(List<UnmonitoredUsersMessages> items) {
        LOG.info("Sending [{}] UnmonitoredUsersMessages msg" , items.size());
        UnmonitoredUsersSet unmonitoredUsersSet = new UnmonitoredUsersSet(items);
        CLMessage message = new CLMessage(unmonitoredUsersSet , true);
        sendMessage(message, CLDestination.UnmonitoredUsersQueue);
    }
}
