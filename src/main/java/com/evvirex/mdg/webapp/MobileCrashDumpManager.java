/*
 * Forwards mobile crash dumps over the communication layer once per crash key. storeCrashDump
 * checks a named in-memory cache of keys already sent and sends only keys it has not seen. A key
 * is added only after clApi.send returns, so a failed send is logged and the same crash can be
 * sent again when it is next reported. setClApi must be called before any dump is stored.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.common.messages.ui.MobileCrashDumpMessage;
import com.evvirex.mdg.dc.messages.CrashDumpMessage;
import com.evvirex.system.common.cache.EHCacheProvider;
import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class MobileCrashDumpManager implements CrashDumpManager
{
    private static final Logger logger = LoggerFactory.getLogger(MobileCrashDumpManager.class);
    @Required
    public void setClApi(CLApi clApi)
    {
        this.clApi = clApi;
    }

    /**
     * Used as a set: both key and value are the crash key.
     */
    private final EHCacheProvider<String, String> cache = new EHCacheProvider<String, String>("CrashDumpCache", 1000, false, -1);
    private CLApi clApi;


    @Override
    public boolean hasDumpForHash(String crashHash)
    {
        return cache.containsKey(crashHash);
    }

    @Override
    public void storeCrashDump(CrashDumpMessage message)
    {
        // The check and the send are separate steps, so two simultaneous reports of one crash key
        // can both be sent.
        if (!hasDumpForHash(message.getCrashKey()))
        {
            sendCrashDump(message);
        }
    }

    private void sendCrashDump(CrashDumpMessage crashDumpMessage)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("Enter sendCrashDump() :: [{}]", crashDumpMessage);
        }
        try
        {
            MobileCrashDumpMessage mobileCrashDumpMessage = new MobileCrashDumpMessage(crashDumpMessage.getCrashDump(), crashDumpMessage.getCrashKey());
            CLMessage clMessage = new CLMessage(mobileCrashDumpMessage);
            clApi.send(clMessage, CLDestination.CrashDump);
            // The key is recorded after the send, so only dumps that were handed off successfully
            // suppress later ones.
            cache.put(crashDumpMessage.getCrashKey(), crashDumpMessage.getCrashKey());
        }
        catch (Exception e)
        {
            logger.error("Unable to send crash dump message", e);
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Exit sendCrashDump() :: ");
        }
    }
}
