/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.evvirex.vdi.vcenter.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidFilterPathException extends RuntimeException {
    private static Logger LOG = LoggerFactory.getLogger(InvalidFilterPathException.class);

    public InvalidFilterPathException(String message) {
        super(message);
    }
}
