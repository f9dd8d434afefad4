/*
 * Crash dump request from one data collector, carrying the dump bytes and the key that names them.
 * Both start out null and are set together through a single setter.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorKey;

import java.util.Arrays;

public class CrashDumpMessage extends DataCollectorRequest {
    private byte[] crashDump;
    private String crashKey;

    public CrashDumpMessage(DataCollectorKey dataCollectorKey) {
        super(MessageType.CrashDump, dataCollectorKey);
    }

    public String getCrashKey() {
        return crashKey;
    }

    public byte[] getCrashDump() {
        return crashDump;
    }

    public void setCrashDump(byte[] crashDump, String crashKey) {
        this.crashKey = crashKey;
        this.crashDump = crashDump;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte, so this string grows with the size of the dump.
        return "CrashDumpMessage{" +
                "crashDump=" + Arrays.toString(crashDump) +
                ", crashKey='" + crashKey + '\'' +
                "} "
                + super.toString();
    }
}
