/*
 * String keys for the JSON form of instructions; "cfg_ver" matches the version property name used
 * by the compound configuration instruction.
 */
package com.evvirex.mdg.dc.messages;

public class Constants {
    public static class JSONSerialization {

        public static final String KEY_INSTRUCTIONS = "instructions";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_VER = "cfg_ver";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_DCMODE = "dcMode";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_DCMODE_MODE = "mode";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_DCMODE_KEEP_ALIVE_INTERVAL = "keepAliveInterval";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_LOGGING = "logging";
        public static final String KEY_INSTRUCTIONS_CONFIGURATION_LOGGING_LEVEL = "logLevel";
        public static final String KEY_INSTRUCTIONS_SEND_LOGS_URL = "sendLogsURL";
        /**
         * The key text is "crash-hashes" although the constant is named for crash keys; the JSON
         * uses the text.
         */
        public static final String KEY_INSTRUCTIONS_CRASH_KEYS = "crash-hashes";

    }

}
