/*
 * Callback contract through which code working on a vCenter context reports the start, success or
 * failure of each phase (connect, attribute and counter collection, guest add and guest remove)
 * and signals configuration changes, restart and destroy. Each call passes the context it
 * concerns, so one implementation can serve many contexts, and each failure callback also carries
 * the exception that ended the phase.
 */
package com.evvirex.vdi.vcenter.dc.fsm;

import com.evvirex.vdi.vcenter.dc.VCenterContext;

public interface StateMachine {
	void onCollectAttributesBegin(VCenterContext vCenterContext);

	void onCollectAttributesSuccess(VCenterContext vCenterContext);

	void onCollectAttributesFail(VCenterContext vCenterContext, Exception e);

	void onCollectCountersBegin(VCenterContext vCenterContext);

	void onCollectCountersSuccess(VCenterContext vCenterContext);

	void onCollectCountersFail(VCenterContext vCenterContext, Exception e);

	void onGuestAddBegin(VCenterContext vCenterContext);

	void onGuestAddSuccess(VCenterContext vCenterContext);

	void onGuestAddFail(VCenterContext vCenterContext, Exception e);

	void onGuestRemoveBegin(VCenterContext vCenterContext);

	void onGuestRemoveSuccess(VCenterContext vCenterContext);

	void onGuestRemoveFail(VCenterContext vCenterContext, Exception e);

	void onConnectionConfigurationChange(VCenterContext vCenterContext);

	void onConfigurationChange(VCenterContext vCenterContext);

	void onRestart(VCenterContext vCenterContext);

	void onConnectBegin(VCenterContext vCenterContext);

	void onConnectSuccess(VCenterContext vCenterContext);

	void onConnectFail(VCenterContext vCenterContext, Exception e);

	void onDestroy(VCenterContext vCenterContext);

}
