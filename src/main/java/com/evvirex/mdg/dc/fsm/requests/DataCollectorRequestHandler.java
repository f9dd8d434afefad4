/*
 * Contract for handling one kind of data collector request against that collector's context,
 * returning a State.
 */
package com.evvirex.mdg.dc.fsm.requests;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;

public interface DataCollectorRequestHandler<T extends DataCollectorRequest> {

    State handle(DataCollectorContext dataCollectorContext, T request);
}
