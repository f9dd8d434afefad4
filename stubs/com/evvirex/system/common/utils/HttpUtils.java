/* Stand-in for the platform's HttpUtils (written from its callers). */
package com.evvirex.system.common.utils;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

public class HttpUtils {

    private static final String CERTIFICATES_ATTRIBUTE = "javax.servlet.request.X509Certificate";

    /**
     * The CN values in the subject of the client certificate the request came with; empty when
     * there is none.
     */
    public static Set<String> getCertificateCNNames(HttpServletRequest request) {
        Set<String> names = new LinkedHashSet<String>();
        X509Certificate[] chain = (X509Certificate[]) request.getAttribute(CERTIFICATES_ATTRIBUTE);
        if (chain == null || chain.length == 0) {
            return names;
        }
        try {
            for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    names.add(rdn.getValue().toString());
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException("unreadable certificate subject", e);
        }
        return names;
    }
}
