/*
 * SendLogs instruction that gives the Data Collector its upload URL, serialized under
 * "sendLogsURL".
 */
package com.evvirex.mdg.dc.messages;

import org.codehaus.jackson.annotate.JsonProperty;

public class SendLogsInstruction extends DataCollectorInstruction {

    private String sendLogsURL;

    public SendLogsInstruction(String sendLogsURL) {
        super(InstructionType.SendLogs);

        this.sendLogsURL = sendLogsURL;
    }

    @JsonProperty("sendLogsURL")
    public String getSendLogsURL() {
        return sendLogsURL;
    }

    public void setSendLogsURL(String sendLogsURL) {
        this.sendLogsURL = sendLogsURL;
    }

}
