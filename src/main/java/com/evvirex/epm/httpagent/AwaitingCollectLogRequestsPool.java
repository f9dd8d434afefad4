/*
 * Awaiting-requests pool typed on Event and Integer, used for collect-log requests. It adds no
 * behaviour of its own beyond giving the base its logger.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.events.Event;
import com.evvirex.system.common.utils.AwaitingRequestsPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwaitingCollectLogRequestsPool extends AwaitingRequestsPool<Event, Integer>
{
	private static Logger LOG = LoggerFactory.getLogger(AwaitingCollectLogRequestsPool.class);

	public AwaitingCollectLogRequestsPool()
	{
		super();
		// Hands this class's logger to the base, so pool messages are logged under this class
		// name.
		setLOG(LOG);
	}
}
