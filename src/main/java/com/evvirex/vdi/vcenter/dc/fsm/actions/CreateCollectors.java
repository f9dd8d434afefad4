/*
 * Asks the context to build its collectors, recorded under VCENTER_CONFIGURATION traffic stats.
 * Success leads to MONITORING. A failure counts VCENTER_CONFIGURATION_FAIL and goes to STOPPED or
 * RESTART by the base class mapping.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCollectors extends AbstractContextAction {

	private static Logger LOG = LoggerFactory.getLogger(CreateCollectors.class);

	public CreateCollectors() {
		super(VCenterContextState.MONITORING, TrafficStatsType.VCENTER_CONFIGURATION, TrafficStatsType.VCENTER_CONFIGURATION_FAIL, LOG);
	}

	@Override
	protected void doAction(VCenterContext context) throws Exception {
		context.createCollectors();
	}
}
