/*
 * Reads the fields of data collector HTTP requests. Most getters return a plain request parameter
 * as is, or null when it is absent. getStringParameter also handles multipart requests, whose
 * parts may be zlib-compressed (content type starting with application/dc-zlib-compress), and
 * inflates them up to a 10485760-byte cap. getCrashDump reads the raw bytes of the crash-dump
 * part. Failures while reading parts are wrapped in EvvirexInternalNonRollbackException.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.mdg.dc.messages.MessageType;
import com.evvirex.resources.exceptions.EvvirexInternalNonRollbackException;
import com.evvirex.webappcore.utils.ServletUtils;
import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class helps parsing the parameters of data collector HTTP requests
 */
public class DataCollectorRequestParametersParser {

    private static Logger LOG = LoggerFactory.getLogger(DataCollectorRequestParametersParser.class);

    //request parameters
    private static final String MSG_TYPE = "msg_type";
    private static final String DEVICE_ID = "device_id";
    private static final String PKG_NAME = "pkg_name";
    private static final String PKG_VER = "pkg_ver";
    private static final String CAPABILITY_VER = "capability_ver";
    private static final String APP_KEY = "app_key";
    private static final String ACCOUNT_KEY = "account";
    private static final String CRASH_HASH = "crash_hash";
    private static final String CFG_VER = "cfg_ver";

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";

    private static final String CONTENT_TYPE_DC_ZLIB_COMPRESS = "application/dc-zlib-compress";

    // A compressed part may expand to at most this many bytes (what DCGatewayServlet keeps of a part in memory)
    static final long MAX_DECOMPRESSED_SIZE = 1024 * 1024 * 10;


    public String getAppKey(HttpServletRequest request) {
        return request.getParameter(APP_KEY);
    }

    public String getAccountKey(HttpServletRequest request) {
        return request.getParameter(ACCOUNT_KEY);
    }

    public String getCrashKey(HttpServletRequest request) {
        return request.getParameter(CRASH_HASH);
    }

    public MOBILE_DC_CAPABILITY getCapabilityVersion(HttpServletRequest request) {
        String paramValue = request.getParameter(CAPABILITY_VER);
        MOBILE_DC_CAPABILITY dcCapability = MOBILE_DC_CAPABILITY.fromIdentificationString(paramValue);
        if (dcCapability == null) {
            //fall back to IOS_SDK_1_0 when capability_ver is missing or unknown
            dcCapability = MOBILE_DC_CAPABILITY.IOS_SDK_1_0;
            // Logged at error level with the whole request dumped, once for every request that
            // needs the fallback.
            LOG.error("failed to get MOBILE_DC_CAPABILITY from request [{}] , setting MOBILE_DC_CAPABILITY to defualt [{}]",
                    ServletUtils.toString(request), dcCapability
            );
        }
        return dcCapability;
    }

    public MessageType getMessageType(HttpServletRequest request) {
        // Enum.valueOf throws NullPointerException when msg_type is missing and
        // IllegalArgumentException when it names no MessageType constant. Nothing here catches
        // either.
        return MessageType.valueOf(request.getParameter(MSG_TYPE));
    }

    public String getConfigVersion(HttpServletRequest request) {
        return request.getParameter(CFG_VER);
    }

    public String getPackageVersion(HttpServletRequest request) {
        return request.getParameter(PKG_VER);
    }

    public String getPackageName(HttpServletRequest request) {
        return request.getParameter(PKG_NAME);
    }

    public String getDeviceId(HttpServletRequest request) {
        return request.getParameter(DEVICE_ID);
    }


    /**
     * determines if given part is compressed
     */
    public final boolean isCompressionEnabled(Part part) {
        boolean isCompressionEnabled = false;
        String contentType = part.getContentType();
        // A prefix match, so a content type carrying parameters after the base type still counts
        // as compressed.
        if (contentType != null && contentType.startsWith(CONTENT_TYPE_DC_ZLIB_COMPRESS)) {
            isCompressionEnabled = true;
        }
        return isCompressionEnabled;
    }

    /**
     * determine that this is a multi part request
     */
    public final boolean isMultipartFormData(HttpServletRequest request) {
        boolean isMultipartFormData = false;
        String contentType = request.getContentType();
        // A prefix match is needed because a multipart content type always carries a boundary
        // parameter, so an exact comparison would never succeed.
        if (contentType != null && contentType.startsWith(MULTIPART_FORM_DATA)) {
            isMultipartFormData = true;
        }
        return isMultipartFormData;
    }

    public String getStringParameter(HttpServletRequest request, String parameterName) {
        LOG.trace("Enter extractStringParameter():: parameterName {} ", parameterName);

        String parameterValue = null;

        boolean isMultipart = isMultipartFormData(request);
        // Compression is recognized only on multipart parts. Non-multipart requests always fall
        // through to getParameter.
        if (isMultipart) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Request " + System.identityHashCode(request) + " is multipart");
            }

            try {
                // A request with no part by this name yields null, and the value stays null.
                Part requestPart = request.getPart(parameterName);
                if (requestPart != null) {

                    boolean isCompressed = isCompressionEnabled(requestPart);
                    if (isCompressed) {
                        LOG.debug("Parameter value is compressed");
                        InputStream inputStream = null;
                        try {
                            // InflaterInputStream expects zlib-wrapped deflate data. A corrupt
                            // stream raises an exception that the outer catch wraps.
                            inputStream = new InflaterInputStream(requestPart.getInputStream());
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Copying at most MAX_DECOMPRESSED_SIZE + 1 bytes bounds memory use.
                            // An inflated value of exactly 10485760 bytes is accepted, while a
                            // longer one stops after 10485761 bytes and is rejected without
                            // inflating the rest.
                            if (IOUtils.copyLarge(inputStream, byteArrayOutputStream, 0, MAX_DECOMPRESSED_SIZE + 1) > MAX_DECOMPRESSED_SIZE) {
                                throw new IOException("decompressed parameter exceeds " + MAX_DECOMPRESSED_SIZE + " bytes");
                            }
                            // Always decoded as UTF-8, whatever charset the part's content type
                            // names.
                            parameterValue = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                        } finally {
                            // Closes the inflater and the underlying part stream even when the
                            // size check throws.
                            IOUtils.closeQuietly(inputStream);
                        }
                    } else {
                        // an uncompressed part is read as a regular request parameter
                        parameterValue = request.getParameter(parameterName);
                    }
                }
            } catch (Exception e) {
                // Every failure is wrapped here with the parameter name in the message, including
                // the size-limit IOException above.
                throw new EvvirexInternalNonRollbackException("failed to extract parameter:" + parameterName + " from request", e);
            }
        } else {
            parameterValue = request.getParameter(parameterName);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Request #" + System.identityHashCode(request) + " parameter " + parameterName + " contains [" + parameterValue + "]");
        }

        return parameterValue;
    }

    public byte[] getCrashDump(HttpServletRequest request) {
        LOG.trace("Enter getCrashDump():: ");

        // Stays null for non-multipart requests or when the part is absent.
        byte[] parameterValue = null;

        boolean isMultipart = isMultipartFormData(request);
        if (isMultipart) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Request " + System.identityHashCode(request) + " is multipart");
            }

            try {
                // The part name is fixed. No decompression is applied, so the bytes are copied in
                // full exactly as sent.
                Part requestPart = request.getPart("crash-dump");
                if (requestPart != null) {
                    InputStream inputStream = requestPart.getInputStream();
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        IOUtils.copy(inputStream, byteArrayOutputStream);
                        parameterValue = byteArrayOutputStream.toByteArray();
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            } catch (Exception e) {
                // Any read failure is wrapped, so a broken part never yields a partial dump.
                throw new EvvirexInternalNonRollbackException("failed to extract crash dump from request", e);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Request #" + System.identityHashCode(request) + " crash dump contains [" + parameterValue + "]");
        }

        return parameterValue;
    }


}
