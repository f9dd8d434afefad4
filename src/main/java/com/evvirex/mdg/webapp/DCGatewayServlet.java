/*
 * Entry servlet for data collector messages. Both GET and POST switch the request into async mode
 * and hand the AsyncContext to a handler that is looked up lazily on first use. The request thread
 * therefore returns at once, and the response stays open until that context is completed or times
 * out. Multipart parts up to 10 MB are held in memory before the container writes them to disk.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.mdg.MdgSpringLookupHelper;
import com.evvirex.webappcore.restapi.RestConsumer;
import com.evvirex.webappcore.restapi.ServletDescription;
import com.evvirex.webappcore.utils.ServletUtils;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class DCGatewayServlet
 * 
 * The servlet receives data collector messages and hands them to the async request handler
 *
 */

@MultipartConfig(fileSizeThreshold=1024*1024*10)
@ServletDescription(consumer = RestConsumer.Agent, description = "Mobile agent reporting")
public class DCGatewayServlet extends HttpServlet {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DCGatewayServlet.class);

	private DcGatewayRequestAsyncHandler dcGatewayRequestAsyncHandler;

	public void init() throws ServletException {
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Tomcat attribute that marks the request as async-capable even when a filter in the chain
		// is not declared so. Without it, startAsync would throw IllegalStateException.
		request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("doPost started with request parameters: {}", ServletUtils.toString(request));
		}
		AsyncContext asyncCtx = request.startAsync();
		// doPost writes nothing itself. Finishing the response is left to whoever completes
		// asyncCtx.
		getDcGatewayRequestAsyncHandler().handleRequest(asyncCtx);
		
		LOGGER.trace("Exit doPost()::");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests take exactly the same async path.
		doPost(request, response);
	}

	private DcGatewayRequestAsyncHandler getDcGatewayRequestAsyncHandler() {
		if (dcGatewayRequestAsyncHandler == null){
			dcGatewayRequestAsyncHandler = MdgSpringLookupHelper.getDcGatewayRequestAsyncHandler();
		}
		return dcGatewayRequestAsyncHandler;
	}

}
