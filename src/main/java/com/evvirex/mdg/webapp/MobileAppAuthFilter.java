/*
 * Servlet filter that passes a request down the chain only when its app key is valid, and
 * otherwise answers it directly with a JSON disable instruction. The app key and capability
 * version come from a parameters parser created here. The identification service, instruction
 * builder, serializer and stats are fetched from MdgSpringLookupHelper on first use and then kept
 * in fields. Each disable response is serialized once per capability version and then reused from
 * a synchronized map.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.mdg.MdgSpringLookupHelper;
import com.evvirex.mdg.MobileAppIdentificationService;
import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.mdg.dc.messages.ConfigurationInstructionBuilder;
import com.evvirex.mdg.dc.messages.DataCollectorInstruction;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;
import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAppAuthFilter implements Filter
{

	private static final Logger logger = LoggerFactory.getLogger(MobileAppAuthFilter.class);
	private DataCollectorRequestParametersParser parametersParser = new DataCollectorRequestParametersParser();
	private MobileAppIdentificationService mobileAppIdentificationService;
	private ConfigurationInstructionBuilder configurationInstructionBuilder;
	private DataCollectorResponseMessageSerializer dataCollectorResponseMessageSerializer;
	private MobileStats mobileStats;
	private Map<MOBILE_DC_CAPABILITY, String> disableResponseCache = Collections.synchronizedMap(new HashMap<MOBILE_DC_CAPABILITY, String>());

	public void init(FilterConfig filterConfig) throws ServletException
	{

	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
	{
		try
		{
			String appKey = parametersParser.getAppKey((HttpServletRequest) request);

			// checking if application authenticated by Mobile App identification service
			boolean authenticated = getMobileAppIdentificationService().isValidKey(appKey);
			if (authenticated)
			{
				if (logger.isTraceEnabled())
				{
					logger.trace("Application with app_key={} is authenticated", appKey);
				}
				// Only the valid-key path continues down the filter chain.
				filterChain.doFilter(request, response);
			}
			else
			{
				MOBILE_DC_CAPABILITY capabilityVersion = parametersParser.getCapabilityVersion((HttpServletRequest) request);
				// An invalid key gets a 200 carrying the disable instruction rather than an error
				// status, and is counted in the stats.
				String disableConfiguration = getDisableConfiguration(capabilityVersion);
				response.getWriter().print(disableConfiguration);
				((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json");
				if (logger.isTraceEnabled())
				{
					logger.trace("Sending disable instruction to app_key={}", appKey);
				}
				getMobileStats().reportValue(MobileStatsType.REQUEST_WITH_INVALID_APP_KEY, 1L);
			}
		}
		catch (Exception e)
		{
			// Any failure becomes a 500 with the exception message as its body, from key lookup to
			// writing the disable response, including exceptions thrown further down the chain.
			logger.error("error occurred", e);
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().print(e.getMessage());
		}

	}

	public void destroy()
	{

	}

	/**
	 * Each lazy getter fills its field on the first call; the null check is not synchronized, so
	 * concurrent first calls can each do the lookup, and the last assignment is the one kept.
	 */
	private MobileAppIdentificationService getMobileAppIdentificationService()
	{
		if (mobileAppIdentificationService == null)
		{
			mobileAppIdentificationService = MdgSpringLookupHelper.getMobileAppIdentificationService();
		}

		return mobileAppIdentificationService;
	}

	private ConfigurationInstructionBuilder getConfigurationInstructionBuilder()
	{
		if (configurationInstructionBuilder == null)
		{
			configurationInstructionBuilder = MdgSpringLookupHelper.getConfigurationInstructionBuilder();
		}

		return configurationInstructionBuilder;
	}

	private DataCollectorResponseMessageSerializer getDataCollectorResponseMessageSerializer()
	{
		if (dataCollectorResponseMessageSerializer == null)
		{
			dataCollectorResponseMessageSerializer = MdgSpringLookupHelper.getDataCollectorResponseMessageSerializer();
		}

		return dataCollectorResponseMessageSerializer;
	}

	private MobileStats getMobileStats()
	{
		if (mobileStats == null)
		{
			mobileStats = MdgSpringLookupHelper.getMobileStats();
		}

		return mobileStats;
	}

	/**
	 * On a miss it builds a response holding only the disable instruction for that version and
	 * caches the serialized string; get and put are separate calls, so concurrent misses for one
	 * version can each build and store it, and a null version is cached under the null key.
	 */
	private String getDisableConfiguration(MOBILE_DC_CAPABILITY capabilityVersion) throws Exception
	{
		String responseStr = disableResponseCache.get(capabilityVersion);
		if (responseStr == null)
		{
			DataCollectorInstruction instruction = getConfigurationInstructionBuilder().buildDisableConfiguration(capabilityVersion);

			DataCollectorResponse response = new DataCollectorResponse();
			response.addInstruction(instruction);

			responseStr = getDataCollectorResponseMessageSerializer().toString(response);
			disableResponseCache.put(capabilityVersion, responseStr);
		}

		return responseStr;
	}

}
