/*
 * SendCrash instruction carrying the crash keys whose dumps the Data Collector should upload,
 * serialized under "crash-hashes"; the list is stored as passed in.
 */
package com.evvirex.mdg.dc.messages;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendCrashDumpInstruction extends DataCollectorInstruction {

    private static Logger LOG = LoggerFactory.getLogger(SendCrashDumpInstruction.class);

    private List<String> crashKeys = null;

    public SendCrashDumpInstruction(List<String> crashKeys) {
        super(InstructionType.SendCrash);

        this.crashKeys = crashKeys;
    }

    @JsonProperty("crash-hashes")
    public List<String> getCrashKeys() {
        return crashKeys;
    }

}
