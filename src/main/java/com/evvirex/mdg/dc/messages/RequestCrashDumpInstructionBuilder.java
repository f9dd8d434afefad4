/*
 * Decides whether to ask a Data Collector for crash dumps. It checks each crash key in the request
 * against the crash-dump manager and returns a SendCrash instruction listing only the keys with no
 * stored dump. It returns null when there is nothing to request. The manager must be injected
 * through the setter before build is called.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.webapp.CrashDumpManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class RequestCrashDumpInstructionBuilder implements InstructionBuilder {

    private static Logger LOG = LoggerFactory.getLogger(RequestCrashDumpInstructionBuilder.class);

    private CrashDumpManager mobileCrashDumpManager;

    @Required
    public void setMobileCrashDumpManager(CrashDumpManager mobileCrashDumpManager) {
        this.mobileCrashDumpManager = mobileCrashDumpManager;
    }

    @Override
    public DataCollectorInstruction build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest) {
        LOG.trace("Enter build():: {}", dataCollectorContext);

        SendCrashDumpInstruction instruction = null;

        // No keys, or an empty array, yields null. For example, keys [a, b, c] where only b has a
        // dump give an instruction for [a, c], in request order.
        if (dataCollectorRequest.hasCrashHashes()) {
            String[] crashHashes = dataCollectorRequest.getCrashKeys();
            List<String> missingCrashDumps = new ArrayList<>(crashHashes.length);

            for (String crashHash : crashHashes) {
                if (!mobileCrashDumpManager.hasDumpForHash(crashHash)) {
                    missingCrashDumps.add(crashHash);
                }
            }

            if (missingCrashDumps.size() > 0) {
                instruction = new SendCrashDumpInstruction(missingCrashDumps);
            }
        }

        LOG.trace("Exit build():: {}", instruction);

        return instruction;
    }
}
