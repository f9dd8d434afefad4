/*
 * Servlet that accepts an agent's log upload by POST and passes it to the logCollectionHandler
 * bean. doPost reads the whole request body into a byte array and copies the request parameters
 * into a map. It then looks up the handler in the mdgApplicationContext bean factory and replies
 * with a plain-text count of the bytes received.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.mdg.logs.LogCollectionHandler;
import com.evvirex.webappcore.restapi.RestConsumer;
import com.evvirex.webappcore.restapi.ServletDescription;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

@WebServlet( 
urlPatterns = { "/UploadDataCollectorLogsServlet" }
 )
@ServletDescription(consumer = RestConsumer.Agent, description = "Agent log upload")

public class UploadDataCollectorLogsServlet extends HttpServlet

{

	private final static Logger logger = LoggerFactory.getLogger(UploadDataCollectorLogsServlet.class);

	@Override
	public void init() throws ServletException
	{
		logger.info("Starting web servlet {}", this.getClass().getName());
	}
	
	/**
	 * Reads the uploaded log file (zip) and passes it with the request parameters to the log collection handler
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.info("Enter doPost():: QueryString {}", request.getQueryString());
		ServletInputStream sis = null;
		try
		{
			sis = request.getInputStream();
			// The whole body is held in memory, so the upload size is bounded only by the
			// available heap.
			byte[] zipStream = IOUtils.toByteArray(sis);

			Map<String, String> params = new HashMap<String, String>();
			for (String key : request.getParameterMap().keySet())
			{
				// getParameter keeps only the first value of a parameter that is sent more than
				// once.
				params.put(key, request.getParameter(key));
			}
			logger.info("Requests Params are [{}] Number of bytes received [{}]", params, zipStream.length);
			// The bean is looked up again on every request rather than kept in a field.
			BeanFactory beanFactory = ContextSingletonBeanFactoryLocator.getInstance()
					.useBeanFactory("mdgApplicationContext").getFactory();
			LogCollectionHandler logCollectionHandler = beanFactory.getBean("logCollectionHandler",
					LogCollectionHandler.class);

			logCollectionHandler.receiveLogFile(params, zipStream);

			// There is no separator before the count, so a 2048-byte upload yields Number of bytes
			// received2048.
			String result = "Number of bytes received" + zipStream.length;

			response.setContentType("text");
			response.getWriter().println(result);
			response.getWriter().flush();
			logger.info("Exit doPost()::");
		}
		finally
		{
			// Runs on both success and failure; exceptions from the handler still propagate to the
			// container after the stream is closed.
			IOUtils.closeQuietly(sis);
		}
	}

}
