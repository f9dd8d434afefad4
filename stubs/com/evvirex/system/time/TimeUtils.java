/* Stand-in for the platform's TimeUtils: time helpers on the same clock as TimeManager (written from its callers). */
package com.evvirex.system.time;

public class TimeUtils {

    public static long currentTimeMillis() {
        return TimeManager.currentTimeMillis();
    }
}
