/*
 * Static helpers shared by the request filters: initialize tags a request with its remote address
 * and a random per-thread log id, and logRequest writes the request body to the "api.request"
 * logger as URL-safe Base64, sized by MAX_LOG_LENGTH.
 */
package com.veltalix.automator.util.filter;

import com.veltalix.automator.util.crypto.EncryptionUtil;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class FilterUtil {

    private static final Logger debugLogger = LogManager.getLogger(FilterUtil.class);
    private static final org.apache.logging.log4j.Logger apiRequestLogger = LogManager.getLogger("api.request");
    /**
     * Raw byte limit per log entry; 48000 bytes encode to exactly 64000 Base64 characters,
     * matching MAX_ENC_LOG_LENGTH.
     */
    public static final int MAX_LOG_LENGTH = 48000;
    public static final int MAX_ENC_LOG_LENGTH = 64000;

    private static final List<String> HEADER_FILTER_LIST = Arrays.asList("publickeyid", "transmissionkey",
            "Authorization");

    public static final String REMOTE_ADDRESS = "remote_addr";
    public static final String DECRYPTED_REQUEST = "decrypted_request";

    public static void initialize(ContainerRequestContext requestContext, String remoteAddr) {
        requestContext.setProperty(REMOTE_ADDRESS, remoteAddr);
        // 16 random bytes encode to a 24-character id kept in the Log4j thread context, so log
        // lines from one request share it.
        ThreadContext.put("thread_name", Base64.getUrlEncoder().encodeToString(EncryptionUtil.getRandomByteArray(16)));
    }

    public static void logRequest(String path, byte[] requestBytes, String remoteAddress) {
        // Passes no headers, so the logged entry ends with an empty header part.
        logRequest(path, requestBytes, remoteAddress, null);
    }

    private static void logRequest(String path, byte[] requestBytes, String remoteAddress,
            Map<String, String> headerMap) {
        try {
            if (apiRequestLogger.isDebugEnabled()) {
                String encRequestBytes = null;
                // Bodies over the limit are never encoded whole; they fall through to the
                // size-only or chunked branches.
                if (requestBytes.length <= MAX_LOG_LENGTH) {
                    encRequestBytes = Base64.getUrlEncoder().encodeToString(requestBytes);
                }

                if (encRequestBytes != null && encRequestBytes.length() <= MAX_ENC_LOG_LENGTH) {
                    apiRequestLogger.debug("From IP: {}, URL: {}, Encoded API Request: {}, {}", remoteAddress, path,
                            encRequestBytes, getRequestHeaders(headerMap));
                } else if (!apiRequestLogger.isTraceEnabled()) {
                    apiRequestLogger.debug("From IP: {}, URL: {}, Encoded API Request: {}", remoteAddress, path,
                            "Request is too large to log: " + requestBytes.length);
                } else {
                    // With trace on, a 100000-byte body gives entries starting at 0, 48000 and
                    // 96000, the last holding 4000 bytes.
                    for (int i = 0; i < requestBytes.length; i += MAX_LOG_LENGTH) {

                        apiRequestLogger.debug("From IP: {}, URL: {}, starting byte #: {}, Encoded API Request: {}",
                                remoteAddress, path, i, encodeWithLimit(requestBytes, i));
                    }
                }
            }
        } catch (
                Exception e) {
            // Any failure while logging is reported and swallowed, so logging never aborts the
            // request.
            apiRequestLogger.error("From IP: {}, URL: {}, Error: {},{}", remoteAddress, path, e.getMessage(),
                    e.getClass().getSimpleName());
        }
    }

    public static String encodeWithLimit(byte[] bytes, int startingPos) {
        // The end is clamped to the array length, so the final chunk may be shorter than
        // MAX_LOG_LENGTH.
        byte[] subBytes = Arrays.copyOfRange(bytes, startingPos, Math.min(startingPos + MAX_LOG_LENGTH, bytes.length));
        return Base64.getUrlEncoder().encodeToString(subBytes);
    }

    private static String getRequestHeaders(Map<String, String> headerMap) {
        if (headerMap == null)
            return "";
        StringJoiner headerStr = new StringJoiner(", ");
        headerMap.forEach((key, value) -> {
            // Each entry renders as "name: value"; entries are joined with ", ".
            String headerVal = MessageFormat.format("{0}: {1}", key, value);
            headerStr.add(headerVal);
        });
        return headerStr.toString();
    }
}
