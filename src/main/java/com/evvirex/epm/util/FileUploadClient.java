package com.evvirex.epm.util;

import com.evvirex.common.resturls.RestUrlLocator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * The FileUploadClient has one method {@link FileUploadClient#uploadFileToManagement(RestUrlLocator, byte[], ResponseExtractor)} which is used
 * to upload files to management.
 */
public class FileUploadClient {

    /**
     * Shared by every upload as the Accept header; unmodifiable, so no call can change it for the
     * others.
     */
    private static final List<MediaType> MEDIA_TYPES;

    static {
        MEDIA_TYPES = Collections.unmodifiableList(Arrays.asList(MediaType.TEXT_PLAIN));
    }

    /**
     * Upload a file to management using a basic Spring {@link RestTemplate}. The file is wrapped inside a
     * byte array and uploaded to management.
     *
     * @param restUrlLocator used to obtain the Url of management
     * @param zippedLogs Byte array
     * @param responseExtractor extractor used to parse the response
     *
     * @see RestUrlLocator
     * @see ResponseExtractor
     * @see #MEDIA_TYPES
     */
    public static void uploadFileToManagement(RestUrlLocator restUrlLocator, final byte[] zippedLogs, ResponseExtractor<Object> responseExtractor) {
        String mgmtUrl = restUrlLocator.getInternalSecureWithFallback(RestUrlLocator.MANAGEMENT_ID);

        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // With buffering off, the request body is streamed to the connection instead of being held
        // in memory first, so the byte array is not copied again before sending.
        factory.setBufferRequestBody(false);

        RestTemplate restTemplate = new RestTemplate(factory);

        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void doWithRequest(ClientHttpRequest clientHttpRequest) throws IOException {
                // Headers are set before getBody() because a streamed request sends its headers
                // when the body is opened.
                clientHttpRequest.getHeaders().setAccept(MEDIA_TYPES);
                InputStream is = null;
                try {
                    is = new ByteArrayInputStream(zippedLogs);
                    IOUtils.copy(is, clientHttpRequest.getBody());
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        };

        // The upload path is appended to the base URL from the locator, and whatever the extractor
        // returns is dropped.
        restTemplate.execute(mgmtUrl + "/api/fileupload/upload", HttpMethod.POST, requestCallback, responseExtractor);
    }
}
