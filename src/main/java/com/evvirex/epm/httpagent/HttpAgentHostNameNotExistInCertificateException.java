/*
 * An authentication failure thrown when a host name is not among the certificate CN values; the
 * message includes the host name and the set's string form.
 */
package com.evvirex.epm.httpagent;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentHostNameNotExistInCertificateException extends HttpAgentRequestAuthenticationException {
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentHostNameNotExistInCertificateException.class);

     public HttpAgentHostNameNotExistInCertificateException(String hostName, Set<String> cnValues) {
        super("host name["+ hostName +" not exist in cnValues["+ cnValues +"]");
    }

}
