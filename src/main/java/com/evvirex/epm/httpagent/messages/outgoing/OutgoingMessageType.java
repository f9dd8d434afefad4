/*
 * Kinds of reply sent to an agent; outgoing message constructors pick one.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

public enum OutgoingMessageType
{
	RegisterAgent,
	UnknownEpID,
	NewConfigurationExist,
	CollectLogs,
	ListFiles,
	UploadFiles,
	Configuration,
	RegisterSession,
	ResponseToken
}
