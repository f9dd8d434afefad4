/*
 * Turns a pending log request for this Data Collector into a SendLogs instruction. The request is
 * fetched from the logs request pool by the context's key. Its parameters are appended as a query
 * string to the relative upload servlet path. No pending request, or any exception while building,
 * results in null, so the response then carries no SendLogs instruction.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.logs.DataCollectorLogRequest;
import com.evvirex.mdg.logs.DeviceLogsRequestPool;

import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLogsInstructionBuilder implements InstructionBuilder {

    private static Logger LOG = LoggerFactory.getLogger(SendLogsInstructionBuilder.class);

    private DeviceLogsRequestPool logsRequestPool;

    private static final String uploadLogsServletURL = "UploadDataCollectorLogsServlet";

    public SendLogsInstructionBuilder() {
    }

    public SendLogsInstructionBuilder(DeviceLogsRequestPool logsRequestPool) {
        this.logsRequestPool = logsRequestPool;
    }

    @Override
    public DataCollectorInstruction build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest) {
        LOG.trace("Enter build()::");

        SendLogsInstruction instruction = null;

        // poll the pending pool for the next request
        DataCollectorLogRequest logRequest = logsRequestPool.pollRequest(dataCollectorContext.getKey());

        if (logRequest != null) {
            try {
                // generate a URL from that request
                Map<String, String> requestParams = logRequest.getRequestParams();
                // For example, params {id=a b, level=5} give
                // "UploadDataCollectorLogsServlet?id=a+b&level=5". URLEncoder turns the space into
                // +, keys are appended unencoded, and parameter order follows the map's iteration
                // order.
                StringBuilder sendLogsURL = new StringBuilder(uploadLogsServletURL);

                // Encode the request params
                if (!requestParams.isEmpty()) {
                    sendLogsURL.append("?");
                    for (Map.Entry<String, String> requestParamEntry : requestParams.entrySet()) {
                        sendLogsURL.append(requestParamEntry.getKey()).append("=").append(URLEncoder.encode(requestParamEntry.getValue(), "UTF-8")).append("&");
                    }
                    // Drops the trailing & left by the loop. With no parameters, the URL is the
                    // bare servlet name with no ?.
                    sendLogsURL.setLength(sendLogsURL.length() - 1);
                }

                instruction = new SendLogsInstruction(sendLogsURL.toString());
            } catch (Exception e) {
                LOG.error("Failed to build sendLogs Instruction for context - " + dataCollectorContext, e);
            }
        }

        LOG.trace("Exit build():: {}", instruction);

        return instruction;
    }

}
