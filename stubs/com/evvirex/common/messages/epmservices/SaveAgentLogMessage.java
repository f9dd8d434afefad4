/* Stand-in for the platform's SaveAgentLogMessage: tells EPM services where management stored an endpoint's uploaded logs, or how many log files to expect (written from its callers). */
package com.evvirex.common.messages.epmservices;

import java.io.Serializable;

public class SaveAgentLogMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int endpointId;
    private int totalFiles;
    private int currentFileNumber;
    private long totalSizeInBytes;
    private long currentSizeInBytes;
    private String logsFilesPath;
    private String correlationId;
    private String packageName;
    private int expectedNumOfLogFiles;

    private SaveAgentLogMessage() {
    }

    /**
     * One part of an agent's log upload.
     */
    public SaveAgentLogMessage(int endpointId, int totalFiles, int currentFileNumber, long totalSizeInBytes,
                               long currentSizeInBytes, String logsFilesPath) {
        this.endpointId = endpointId;
        this.totalFiles = totalFiles;
        this.currentFileNumber = currentFileNumber;
        this.totalSizeInBytes = totalSizeInBytes;
        this.currentSizeInBytes = currentSizeInBytes;
        this.logsFilesPath = logsFilesPath;
    }

    /**
     * The logs of one application on a mobile device, for the log request with this correlation id.
     */
    public SaveAgentLogMessage(int endpointId, String correlationId, String packageName, String logsFilesPath) {
        this.endpointId = endpointId;
        this.correlationId = correlationId;
        this.packageName = packageName;
        this.logsFilesPath = logsFilesPath;
    }

    /**
     * How many log files the log request with this correlation id will bring.
     */
    public SaveAgentLogMessage(int endpointId, String correlationId, int expectedNumOfLogFiles) {
        this.endpointId = endpointId;
        this.correlationId = correlationId;
        this.expectedNumOfLogFiles = expectedNumOfLogFiles;
    }
}
