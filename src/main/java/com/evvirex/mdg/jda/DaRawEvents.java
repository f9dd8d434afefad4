/*
 * Immutable holder for one batch of raw events, kept as a JSON string together with the app key,
 * app version and external address. The constructor does not check for null, so any field may be
 * null.
 */
package com.evvirex.mdg.jda;

public class DaRawEvents {
	private final String jsonEvents;
	private final String appKey;
	private final String appVersion;
	private final String externalAddress;

	public DaRawEvents(String jsonEvents, String appKey, String appVersion, String externalAddress) {
		this.jsonEvents = jsonEvents;
		this.appKey = appKey;
		this.externalAddress = externalAddress;
		this.appVersion = appVersion;
	}

	public String getJsonEvents() {
		return jsonEvents;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	@Override
	public String toString() {
		// Prints all four fields, including the whole JSON text, so the output grows with the
		// event batch.
		final StringBuilder sb = new StringBuilder("DaRawEvents{");
		sb.append("jsonEvents='").append(jsonEvents).append('\'');
		sb.append(", appKey='").append(appKey).append('\'');
		sb.append(", appVersion='").append(appVersion).append('\'');
		sb.append(", externalAddress='").append(externalAddress).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
