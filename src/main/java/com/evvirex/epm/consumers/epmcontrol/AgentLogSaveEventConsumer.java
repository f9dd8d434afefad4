/*
 * Relays agent log-save progress events and agent file-list replies to EpmServices as outbound
 * messages. init must run before handle, because it fetches the async communication handler from
 * the event manager's endpoint manager. handle repacks each of the two event types into its
 * matching EpmServices message and sends it without using any reply.
 */
package com.evvirex.epm.consumers.epmcontrol;

import com.evvirex.common.messages.epmservices.AgentFilesListMessage;
import com.evvirex.common.messages.epmservices.SaveAgentLogMessage;
import com.evvirex.epm.comm.messages.IncomingFilesListMessage;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.SaveAgentLogEvent;
import com.evvirex.system.communicationlayer.AsyncCommHandler;

import org.apache.log4j.Logger;

public class AgentLogSaveEventConsumer implements EventConsumer {
    private static final Logger logger = Logger.getLogger(AgentLogSaveEventConsumer.class);

    /**
     * Null until init runs, so a handle call made before init fails with a NullPointerException.
     */
    private AsyncCommHandler asyncCommHandler;
    
    // we will listen to these events here
	@Override
	public Class[] getInterest() {
		return new Class[]{
                SaveAgentLogEvent.class,
                IncomingFilesListMessage.class
        };
	}

	@Override
	public void start() {
		logger.info("starting AgentLogSaveEventConsumer...");
	}
	
	@Override
	public void init(EventManager eventManager) {
		// The handler is fetched once here and reused for every message this consumer sends.
		asyncCommHandler = eventManager.getEndpointManager().getAsyncCommHandler();
	}
	
	@Override
	public void stop() {
		logger.info("stopping AgentLogSaveEventConsumer...");
	}

	@Override
	public void handle(Event o) {
		// A save event carries progress for one file of a multi-file upload: the file count, the
		// current file number, the total and current byte sizes and the path of the log files.
		if (o instanceof SaveAgentLogEvent) {
			SaveAgentLogEvent event= (SaveAgentLogEvent)o;
			logger.info("Forwarding SaveAgentLogEvent from Ep #" + event.getEndpointID() + "to EpmServices " + event);
            // The fields are copied one to one in the order the SaveAgentLogMessage constructor
            // takes them.
            SaveAgentLogMessage message = new SaveAgentLogMessage(event.getEndpointID(),event.getTotalFiles(),
                                                                event.getCurrentFileNumber(),event.getTotalSizeInBytes(),
                                                    event.getCurrentSizeInBytes(),event.getLogsFilesPath());
            // Nothing is read back from this call, so the consumer never learns whether
            // EpmServices accepted the message.
            asyncCommHandler.sendRequestNoWait(message);
        } else if (o instanceof IncomingFilesListMessage) {
            // An incoming wire message is handled here as an Event because it is delivered through
            // the same event manager.
            IncomingFilesListMessage event = (IncomingFilesListMessage) o;
            logger.info("handling an IncomingFilesListMessage: " + event.getFilesListMessage());
            AgentFilesListMessage message = new AgentFilesListMessage(event.getEPID(),event.getFilesListMessage());
            asyncCommHandler.sendRequestNoWait(message);
        }
	}
}
