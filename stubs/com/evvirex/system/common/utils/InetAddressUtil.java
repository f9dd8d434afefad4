/* Stand-in for the platform's InetAddressUtil (written from its callers). */
package com.evvirex.system.common.utils;

import javax.servlet.http.HttpServletRequest;

public class InetAddressUtil {

    /**
     * The client's address: the first address of an X-Forwarded-For header when a proxy added
     * one, the connection's remote address otherwise.
     */
    public static String getRemoteAddressFromRequest(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
