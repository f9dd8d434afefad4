/* Stand-in for the platform's servlet helpers (written from its callers). */
package com.evvirex.webappcore.utils;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ServletUtils {

    private ServletUtils() {
    }

    /**
     * A one-line description of a request for logs: method, URL with query string, remote address and
     * parameters.
     */
    public static String toString(HttpServletRequest request) {
        if (request == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod()).append(' ').append(request.getRequestURL());
        if (request.getQueryString() != null) {
            sb.append('?').append(request.getQueryString());
        }
        sb.append(" from ").append(request.getRemoteAddr()).append(':').append(request.getRemotePort());
        try {
            sb.append(" parameters {");
            String separator = "";
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                sb.append(separator).append(parameter.getKey()).append('=').append(Arrays.toString(parameter.getValue()));
                separator = ", ";
            }
            sb.append('}');
        } catch (RuntimeException e) {
            sb.append("unreadable: ").append(e).append('}');
        }
        return sb.toString();
    }
}
