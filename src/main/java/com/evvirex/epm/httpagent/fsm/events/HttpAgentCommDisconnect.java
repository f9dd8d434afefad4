/*
 * Declares a class whose only member is a static logger, with no fields or behaviour of its own.
 */
package com.evvirex.epm.httpagent.fsm.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentCommDisconnect {

    private static Logger LOG = LoggerFactory.getLogger(HttpAgentCommDisconnect.class);
}
