/*
 * Instruction kinds; a response holds at most one of each.
 */
package com.evvirex.mdg.dc.messages;

public enum InstructionType {
    Configuration,
    SendLogs,
    SendHandshakeAttributes,
    SendCrash
}
