/*
 * Base for failure events that wraps an exception and classifies it into an ErrorType once, at
 * construction. The exception's class is looked up in a fixed table. If it is not there, the
 * lookup walks the cause chain down to MAX_EXCEPTION_CAUSE_DEPTH levels. Anything still unmatched,
 * and any failure during matching, becomes GENERAL, so getErrorType never returns null.
 */
package com.evvirex.vdi.vcenter.dc.fsm.events;

import com.evvirex.vdi.vcenter.config.InvalidFilterPathException;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.NotAuthenticated;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCenterContextError {

    private static Logger LOG = LoggerFactory.getLogger(VCenterContextError.class);

    /**
     * Lookup is by exact class, so a subclass of a mapped exception does not match here and falls
     * through to its cause chain.
     */
    private static Map<Class, ErrorType> exceptionMapping = createExceptionMapping();
    /**
     * Depth 1 is the exception itself, so at most five levels are checked: the exception and up to
     * four nested causes.
     */
    public static final int MAX_EXCEPTION_CAUSE_DEPTH = 5;

    public enum ErrorType {
        UNKNOWN_HOST,
        CONNECTION_EXCEPTION,
        INVALID_LOGIN,
        NOT_AUTHENTICATED,
        OBJECT_NOT_FOUND,
        INVALID_PROPERTY,
        INVALID_CONFIGURATION_PATH,
        GENERAL
    }


    private Exception exception;
    private ErrorType errorType;

    private static  Map<Class,ErrorType> createExceptionMapping() {

        Map<Class,ErrorType> mappping = new HashMap<>();
        mappping.put(UnknownHostException.class, ErrorType.UNKNOWN_HOST);
        mappping.put(ConnectException.class, ErrorType.CONNECTION_EXCEPTION);
        mappping.put(InvalidLogin.class, ErrorType.INVALID_LOGIN);
        mappping.put(NotAuthenticated.class, ErrorType.NOT_AUTHENTICATED);
        mappping.put(ManagedObjectNotFound.class, ErrorType.OBJECT_NOT_FOUND);
        mappping.put(InvalidFilterPathException.class, ErrorType.INVALID_CONFIGURATION_PATH);
        mappping.put(InvalidProperty.class, ErrorType.INVALID_PROPERTY);

        return mappping;
    }


    public VCenterContextError(Exception exception) {
        this.exception = exception;
        this.errorType = analyzeException(exception);
    }

    /**
     * Recursive; returns null when neither the exception nor any cause within the depth limit is
     * mapped. Example: a RuntimeException wrapping a ConnectException misses at depth 1 and yields
     * CONNECTION_EXCEPTION at depth 2.
     */
    private ErrorType getExceptionErrorType(Throwable exception, int exceptionCauseDepth) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enter getExceptionErrorType():: get errorType mapping by class exception [{}]",exception.getClass());
        }
        ErrorType retType = exceptionMapping.get(exception.getClass());
        if (retType == null) {
            LOG.debug("errorType mapping by class exception not found");
            if ((exception.getCause() != null) && (exceptionCauseDepth < MAX_EXCEPTION_CAUSE_DEPTH)) {
                LOG.debug("checking errorType by exception cause");
                retType = getExceptionErrorType(exception.getCause(),++exceptionCauseDepth);
            } else {
                LOG.debug("errorType mapping not found for exception");
            }
        }
        LOG.debug("Exit getExceptionErrorType():: [{}]",retType);
        return retType;
    }

    /**
     * A null exception makes the lookup throw when it calls getClass; the catch logs that and the
     * method falls back to GENERAL.
     */
    private ErrorType analyzeException(Exception exception) {
        ErrorType retType = null;
        try {
            retType = getExceptionErrorType(exception, 1);
        } catch (Exception e) {
            LOG.error("failed to analyze exception type", e);
        }
        // Null here means either that no mapping matched or that the lookup threw; both cases end
        // as GENERAL.
        if (retType == null) {
            LOG.debug("errorType mapping not found for exception");
            retType = ErrorType.GENERAL;
        }
        LOG.debug("Exit analyzeException():: {}",retType);
        return retType;
    }


    public Exception getException() {
        return exception;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "VCenterMonitorError{" +
                "exception=" + exception +
                ", errorType=" + errorType +
                '}';
    }
}
