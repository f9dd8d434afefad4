/*
 * Async listener for gateway requests. On an error it logs the request, answers 500 with the
 * throwable's text, completes the context and counts a failed request. On a timeout it logs at
 * info level, answers 500 with a fixed message and completes the context without counting
 * anything. Start and complete events are ignored.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.webappcore.utils.ServletUtils;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcGatewayAsyncListener implements AsyncListener {

	private static final Logger logger = LoggerFactory.getLogger(DcGatewayAsyncListener.class);

	private MobileStats mobileStatsReporter;
	
	public DcGatewayAsyncListener( MobileStats mobileStatsReporter){
		this.mobileStatsReporter = mobileStatsReporter;
	}
	
	@Override
	public void onComplete(AsyncEvent asyncEvent) throws IOException {
		
	}

	@Override
	public void onError(AsyncEvent asyncEvent) throws IOException {
		logger.error("fail to handle request " + ServletUtils.toString((HttpServletRequest)asyncEvent.getSuppliedRequest()), asyncEvent.getThrowable());
		((HttpServletResponse) asyncEvent.getSuppliedResponse()).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		asyncEvent.getSuppliedResponse().getWriter().print(asyncEvent.getThrowable());
		// complete() ends the async cycle so the container sends the error response. It has to
		// follow the status and body writes.
		asyncEvent.getAsyncContext().complete();
		mobileStatsReporter.reportValue(MobileStatsType.DC_GW_FAILED_REQUESTS_NUMBER, 1L);
	}
	
	@Override
	public void onStartAsync(AsyncEvent event) throws IOException {
	}

	@Override
	public void onTimeout(AsyncEvent event) throws IOException {
		logger.info("onTimeout(): [{}]", ServletUtils.toString((HttpServletRequest)event.getSuppliedRequest()));
		// Here the response is taken from the AsyncContext, while onError uses the supplied
		// response.
		HttpServletResponse response = (HttpServletResponse)event.getAsyncContext().getResponse();
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.getWriter().write("TimeOut Error in Processing");
		event.getAsyncContext().complete();
	}

}
