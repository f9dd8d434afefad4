/*
 * Holds the fields common to every message a Data Collector sends. The message type and collector
 * key are fixed by the subclass constructor and have no setters. The package version, config
 * version, external IP and crash keys are optional and are filled in afterwards through setters.
 * Instruction builders read these values when deciding what to send back; for example, the
 * crash-dump builder reads the crash keys.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorKey;

import java.util.Arrays;

public abstract class DataCollectorRequest {

    private MessageType messageType;

    private DataCollectorKey dataCollectorKey;

    private String packageVersion;

    private String configVersion;

    private String externalIP;

    /**
     * Null means the request carried no crash keys; an empty array still counts as present.
     */
    private String[] crashKeys;

    public DataCollectorRequest(MessageType messageType, DataCollectorKey dataCollectorKey) {
        this.messageType = messageType;
        this.dataCollectorKey = dataCollectorKey;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public DataCollectorKey getDataCollectorKey() {
        return dataCollectorKey;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String externalIP) {
        this.externalIP = externalIP;
    }

    public String[] getCrashKeys() {
        return crashKeys;
    }

    public void setCrashKeys(String[] crashKeys) {
        this.crashKeys = crashKeys;
    }

    /**
     * Checks only for null, so an empty array returns true. The crash-dump builder then finds
     * nothing missing and adds no instruction.
     */
    public boolean hasCrashHashes() {
        return this.crashKeys != null;
    }

    @Override
    public String toString() {
        return "DataCollectorRequest{" +
                "messageType=" + messageType +
                ", dataCollectorKey=" + dataCollectorKey +
                ", packageVersion='" + packageVersion + '\'' +
                ", configVersion='" + configVersion + '\'' +
                ", externalIP='" + externalIP + '\'' +
                ", crashKeys=" + Arrays.toString(crashKeys) +
                '}';
    }
}
