/* Stand-in for the platform's TimeManager: the process clock, here the system clock (written from its callers). */
package com.evvirex.system.time;

public class TimeManager {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
