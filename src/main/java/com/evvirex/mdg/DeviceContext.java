package com.evvirex.mdg;

import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.mdg.configuration.MobileDeviceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the context of a Mobile Device.
 * The device's EPId that will be assigned by the management is the global id of the device.
 * Upon a StartReport request, the device sends its id referred to in Evvirex as the device local id.
 * This local id is unique only within the Account level.
 * During that phase, DeviceContext is being constructed, with 'WaitingForEpId' state.
 * At means, WaitingForEpId state, the context has no EPId. This is set once a DeviceID request is sent
 * to the management, and an epid is assigned.
 * This design is necessary because every IncomingReportMessage must provide the EPId and we cannot have a null one.
 * EpId is guaranteed to be set on all requests except of StartReport request
 */
public class DeviceContext implements ReportingComponentContext {

	private static Logger LOG = LoggerFactory.getLogger(DeviceContext.class);
	
	public enum State {Initializing,WaitingForEpId, Registered}	// Registered means we have assigned EPID (internal)
	private int epId;
	private String deviceId;
	private int accountId;
	
	private State state = State.Initializing;
	/**
	 * Epoch milliseconds of the last request; 0 means none was recorded, and the cache monitor
	 * skips such contexts.
	 */
	private long lastRequestTimestamp;
	private boolean firstReportMessage = true;
	private MobileDeviceConfiguration deviceConfiguration;

	public DeviceContext(int accountId, String deviceId) {
		this.accountId = accountId;
		this.deviceId = deviceId;
	}

	/** The key of a device context in the cache: the same device id of two accounts is two devices. */
	public static String contextKey(int accountId, String deviceId) {
		return accountId + "|" + deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public MobileDeviceConfiguration getDeviceConfiguration() {
		return deviceConfiguration;
	}

	public void setDeviceConfiguration(MobileDeviceConfiguration deviceConfiguration) {
		this.deviceConfiguration = deviceConfiguration;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public long getLastRequestTimestamp() {
		return lastRequestTimestamp;
	}

	public void setLastRequestTimestamp(long lastRequestTimestamp) {
		this.lastRequestTimestamp = lastRequestTimestamp;
	}

	/**
	 * Setting an EPId always moves the state to Registered, whatever it was before.
	 */
	public void setEpId(int epId) {
		this.epId = epId;
		setState(State.Registered);
	}

	@Override
	public EndpointTypeDescriptor getEndpointTypeDescriptor() {
		return EndpointTypeDescriptor.MOBILE;
	}

	@Override
	public int getEpID() {
		return epId;
	}

	@Override
	public String getStringizedID() {
		int global = getEpID();
		// Integer.MIN_VALUE is shown as "-". For example, epId 42 gives "(Mobile G42)". Before
		// setEpId, epId is still 0, so the output is "(Mobile G0)".
		return "(Mobile G"+ (global==Integer.MIN_VALUE ? "-" : String.valueOf(global)) +")";
	}

	@Override
	public boolean isFirstReportMessage() {
		return firstReportMessage;
	}

	@Override
	public void setFirstReportMessage(boolean b) {
		firstReportMessage = b;
	}

	@Override
	public boolean isPrivacyMode() {
		// Mobile device contexts never report privacy mode.
		return false;
	}

	@Override
	public int getAccountId() {
		return accountId;
	}

	@Override
	public String toString() {
		return "DeviceContext{" +
				"epId=" + epId +
				", deviceId='" + deviceId + '\'' +
				", state=" + state +
				", lastRequestTimestamp=" + lastRequestTimestamp +
				", firstReportMessage=" + firstReportMessage +
				", deviceConfiguration=" + deviceConfiguration +
				"} ";
	}
}
