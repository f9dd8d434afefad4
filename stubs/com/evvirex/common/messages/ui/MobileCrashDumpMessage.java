/* Stand-in for the platform's MobileCrashDumpMessage: a mobile application's crash dump sent to the crash-dump queue (written from its callers). */
package com.evvirex.common.messages.ui;

import java.io.Serializable;

public class MobileCrashDumpMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte[] crashDump;
    private String crashKey;

    private MobileCrashDumpMessage() {
    }

    public MobileCrashDumpMessage(byte[] crashDump, String crashKey) {
        this.crashDump = crashDump;
        this.crashKey = crashKey;
    }
}
