/*
 * An Event with no fields or methods of its own, usable only as a type marker.
 */
package com.evvirex.mdg.dc.fsm.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDataCollectorConfiguration  implements  Event{

    private static Logger LOG = LoggerFactory.getLogger(SetDataCollectorConfiguration.class);

}
