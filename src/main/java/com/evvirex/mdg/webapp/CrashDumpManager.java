package com.evvirex.mdg.webapp;

import com.evvirex.mdg.dc.messages.CrashDumpMessage;

public interface CrashDumpManager {

	/**
	 * finds if such dump has received before
	 */
	public boolean hasDumpForHash(String hash);
	
	/**
	 * stores the crash dump
	 */
	public void storeCrashDump(CrashDumpMessage crashDumpMessage);
}
