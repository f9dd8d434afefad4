/* Stand-in for the platform's MessageProcessingConfiguration: the message-processing settings handed to a comm handler's configuration; the code sets none (written from its callers). */
package com.evvirex.common.messages.epmservices;

public class MessageProcessingConfiguration {
}
