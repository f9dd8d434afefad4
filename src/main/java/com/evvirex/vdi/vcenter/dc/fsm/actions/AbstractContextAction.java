/*
 * Runs one unit of context work inside a traffic-stats collection window and turns its result into
 * the context's next state. A subclass supplies doAction and the constructor values. execute
 * starts collecting and runs doAction. On an Exception it counts one error stat, logs the error
 * and maps its type to STOPPED or RESTART; otherwise it returns the default state.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.VCenterContextError;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;

public abstract class AbstractContextAction extends AbstractVCenterAction {

	private VCenterContextState defaultNextState;
	private TrafficStatsType trafficStatsType;
	private TrafficStatsType errorStatsType;
	private Logger LOG;

	protected AbstractContextAction(VCenterContextState defaultNextState, TrafficStatsType trafficStatsType,
			TrafficStatsType errorStatsType, Logger LOG) {
		this.defaultNextState = defaultNextState;
		this.trafficStatsType = trafficStatsType;
		this.errorStatsType = errorStatsType;
		this.LOG = LOG;
	}

	@Override
	public VCenterContextState execute(VCenterContext context, Object event) {
		// Kept unless doAction throws, so a normal return yields the state given to the
		// constructor.
		VCenterContextState nextState = defaultNextState;

		context.getTrafficStatsManager().startCollecting(trafficStatsType);
		try {
			doAction(context);
		} catch (Exception e) {
			VCenterContextError error = new VCenterContextError(e);
			logErrorStats(context);
			logError(error);
			nextState = getNextStateOnError(error);
		} finally {
			context.getTrafficStatsManager().stopCollecting(trafficStatsType);
		}
		return nextState;
	}

	protected abstract void doAction(VCenterContext context) throws Exception;

	protected VCenterContextState getNextStateOnError(VCenterContextError error) {
		LOG.trace("Enter handleError():: {}", error);
		VCenterContextState nextState;
		// The three configuration and login types give STOPPED. Any other type gives RESTART, so
		// an INVALID_LOGIN error stops the context while, say, a connection failure restarts it.
		switch (error.getErrorType()) {
		case INVALID_PROPERTY:
		case INVALID_CONFIGURATION_PATH:
		case INVALID_LOGIN:
			nextState = VCenterContextState.STOPPED;
			break;
		default:
			nextState = VCenterContextState.RESTART;
		}

		LOG.error("handling error type[{}] , VCenterContext is going to [{}] state", error.getErrorType(), nextState);
		LOG.trace("Exit handleError():: {}", nextState);

		return nextState;
	}

	protected void logError(VCenterContextError e) {
		LOG.error("failed to do action cuz of error[" + e + "]\n", e.getException());
	}

	protected void logErrorStats(VCenterContext context) {
		context.getTrafficStatsManager().addStatValue(errorStatsType, 1L);
	}

}
