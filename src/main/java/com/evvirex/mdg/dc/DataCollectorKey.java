/*
 * Identifies one data collector by device id, package name, capability and app key, and is the key
 * of the per-device maps in DataCollectorContextCache. accountId is stored and returned but takes
 * no part in equals or hashCode, so keys that differ only in account are equal.
 */
package com.evvirex.mdg.dc;

import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

public class DataCollectorKey {

    private String deviceId;
    private int accountId;
    private String applicationPackageName;

    private MOBILE_DC_CAPABILITY collectorCapabilities;
    private String appKey;

    public DataCollectorKey(int accountId, String deviceId, String applicationPackageName, MOBILE_DC_CAPABILITY collectorCapabilities, String appKey) {
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.applicationPackageName = applicationPackageName;
        this.collectorCapabilities = collectorCapabilities;
        this.appKey = appKey;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * deviceId and applicationPackageName feed hashCode. Changing either while the key sits in a
     * hash map leaves the entry under its old hash, where lookups cannot find it;
     * DataCollectorContextCache also files the key under the device id it had at insertion.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getApplicationPackageName() {
        return applicationPackageName;
    }

    public void setApplicationPackageName(String applicationPackageName) {
        this.applicationPackageName = applicationPackageName;
    }

    public MOBILE_DC_CAPABILITY getCollectorCapabilities() {
        return collectorCapabilities;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString() {
        return "DataCollectorKey{" +
                "deviceId='" + deviceId + '\'' +
                ", applicationPackageName='" + applicationPackageName + '\'' +
                ", collectorCapabilities=" + collectorCapabilities +
                ", appKey='" + appKey + '\'' +
                '}';
    }


    /**
     * appKey and applicationPackageName may be null and are compared null-safely. deviceId must be
     * non-null, or this throws NullPointerException. collectorCapabilities is compared by
     * reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataCollectorKey that = (DataCollectorKey) o;

        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (applicationPackageName != null ? !applicationPackageName.equals(that.applicationPackageName) : that.applicationPackageName != null)
            return false;
        if (collectorCapabilities != that.collectorCapabilities) return false;
        if (!deviceId.equals(that.deviceId)) return false;

        return true;
    }

    /**
     * Needs deviceId and collectorCapabilities to be non-null, otherwise NullPointerException. The
     * capability contributes through the hash of its name.
     */
    @Override
    public int hashCode() {
        int result = deviceId.hashCode();
        result = 31 * result + (applicationPackageName != null ? applicationPackageName.hashCode() : 0);
        result = 31 * result + collectorCapabilities.name().hashCode();
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        return result;
    }
}
