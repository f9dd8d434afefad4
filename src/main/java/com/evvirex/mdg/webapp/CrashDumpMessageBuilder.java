/*
 * Builds a CrashDumpMessage from a gateway request, adding the crash hash and the raw crash dump
 * bytes to the fields the base class parses.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.messages.CrashDumpMessage;

import javax.servlet.http.HttpServletRequest;

public class CrashDumpMessageBuilder extends DataCollectorRequestBuilder<CrashDumpMessage>{
	
	
	public CrashDumpMessageBuilder(DataCollectorRequestParametersParser requestParametersParser, AccountIdentificationService accountIdentificationService) {
		super(requestParametersParser, accountIdentificationService);
	}
		
	@Override
	protected CrashDumpMessage createNewRequest(DataCollectorKey dataCollectorKey) {
		return new CrashDumpMessage(dataCollectorKey);
	}

	@Override
	protected void populateRequestAttributes(HttpServletRequest request, CrashDumpMessage crashDumpMessage) {
		
		// The crash key is a plain request parameter, while the dump comes only from a multipart
		// "crash-dump" part. The dump is null for non-multipart requests or when the part is
		// absent.
		String crashKey = requestParametersParser.getCrashKey(request);
		byte[] crashDump = requestParametersParser.getCrashDump(request);
		crashDumpMessage.setCrashDump(crashDump, crashKey);
	}
}
