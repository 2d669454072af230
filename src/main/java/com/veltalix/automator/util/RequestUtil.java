/*
 * Stores per-request values as named properties on a JAX-RS ContainerRequestContext, reads them
 * back with typed getters, and copies a summary onto the servlet request as attributes. These
 * values include the remote address, session token, user, device id, client version, decrypted
 * request, result code and free-form info. initialize puts a random id under "thread_name" in the
 * Log4j ThreadContext, and setRequestProperties later reads it back to start the
 * additional_data_to_log attribute. Result codes are stored once with an "S:" or "F:" prefix, and
 * the first one set wins. The class also reads servlet bodies into attributes and writes request
 * bytes to the "api.request" logger as URL-safe Base64, split into chunks when large.
 */
package com.veltalix.automator.util;

import com.google.protobuf.ByteString;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.exception.ResponseCode;
import com.veltalix.proto.Authentication;
import com.veltalix.proto.Enterprise;
import com.veltalix.proto.Tokens;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.jetty.util.StringUtil;

public class RequestUtil {
    /**
     * Property keys for the request context; CLIENT_VERSION, DEVICE_ID, RESULTCODE and
     * ADDITIONAL_DATA_TO_LOG double as servlet attribute names in setHttpRequestProperties.
     */
    public static final String REMOTE_ADDRESS = "remote_addr";
    public static final String SESSION_TOKEN = "session_token";
    public static final String USERNAME = "username";
    public static final String USER = "user";
    public static final String CLIENT_VERSION = "client_version";
    public static final String DEVICE_ID = "device_id";
    public static final String ADDITIONAL_DATA_TO_LOG = "additional_data_to_log";
    public static final String RESULTCODE = "result_code";

    public static final String DECRYPTED_REQUEST = "decrypted_request";
    public static final String KEY_ID = "key_id";

    private static final int KEY_SIZE = 32;
    private static final String ADDITION_INFO = "additional_info";
    public static final String  CLIENT_VERSION_DTO = "client_version_dto";
    public static final Logger apiRequestLogger = LogManager.getLogger("api.request");
    /**
     * MAX_LOG_LENGTH limits raw bytes per log line and MAX_ENC_LOG_LENGTH limits the encoded text;
     * 48000 bytes encode to exactly 48000 / 3 * 4 = 64000 Base64 characters, so a body within the
     * first limit also fits the second.
     */
    public static final int MAX_LOG_LENGTH = 48000;
    public static final int MAX_ENC_LOG_LENGTH = 64000;
    /**
     * Header names whose values getHeaderMap copies from the servlet request.
     */
    private static final List<String> HEADER_FILTER_LIST = Arrays.asList("publickeyid", "transmissionkey", "Authorization");


    public static String getRemoteAddress(ContainerRequestContext request) {
        return (String) request.getProperty(REMOTE_ADDRESS);
    }
    public static String getClientVersion(ContainerRequestContext request) {
        // String.valueOf turns an unset property into the text "null", whereas getRemoteAddress
        // and getDeviceId return a real null.
        return String.valueOf(request.getProperty(CLIENT_VERSION));
    }
    /**
     * Also stores the token's device id as a decimal string, so getDeviceId returns it and any
     * earlier setDeviceId value is replaced.
     */
    public static void setSessionToken(ContainerRequestContext requestContext, Tokens.SessionToken sessionToken) {
        requestContext.setProperty(SESSION_TOKEN, sessionToken);
        requestContext.setProperty(DEVICE_ID, Long.toString(sessionToken.getDeviceId()));
    }
    public static Tokens.SessionToken getSessionToken(ContainerRequestContext requestContext) {
        return (Tokens.SessionToken) requestContext.getProperty(SESSION_TOKEN);
    }

    public static String getUsername(ContainerRequestContext requestContext) {
        return (String) requestContext.getProperty(USERNAME);
    }
    public static Enterprise.User getUser(ContainerRequestContext requestContext) {
        return (Enterprise.User) requestContext.getProperty(USER);
    }
    public static Tokens.ApiDecryptedRequest getDecryptedRest(ContainerRequestContext requestContext) {
        return (Tokens.ApiDecryptedRequest) requestContext.getProperty(DECRYPTED_REQUEST);
    }
    /**
     * These three getters cast the DECRYPTED_REQUEST property and call into it, so it must already
     * be set; on an unset property the method call throws NullPointerException.
     */
    public static ByteString getDecryptedPayload(ContainerRequestContext requestContext) {
        return ((Tokens.ApiDecryptedRequest) requestContext.getProperty(DECRYPTED_REQUEST)).getApiRequestPayload().getPayload();
    }
    public static Authentication.SupportedLanguage getSupportedLanguage(ContainerRequestContext requestContext) {
        return ((Tokens.ApiDecryptedRequest) requestContext.getProperty(DECRYPTED_REQUEST)).getSupportedLanguage();
    }
    public static ByteString getDecryptedTransmissionKey(ContainerRequestContext requestContext) {
        return ((Tokens.ApiDecryptedRequest) requestContext.getProperty(DECRYPTED_REQUEST)).getDecryptedTransmissionKey();
    }


    public static String getAdditionalInfo(ContainerRequestContext requestContext) {
        return (String)requestContext.getProperty(ADDITION_INFO);
    }

    /**
     * Blank values are ignored; otherwise the value is appended to any existing info after a
     * single space and the result trimmed, e.g. existing "a" plus "b " becomes "a b".
     */
    public static void addAdditionalInfo(ContainerRequestContext request, String value) {
        if (StringUtil.isBlank(value)) return;
        if (request.getProperty(ADDITION_INFO) != null) {
            value = request.getProperty(ADDITION_INFO) + " " + value;
        }
        request.setProperty(ADDITION_INFO, value.trim());
    }

    /**
     * A null user leaves USER and USERNAME as they were; otherwise the username is taken from the
     * user object.
     */
    public static void setUser(ContainerRequestContext request, Enterprise.User enterpriseUser) {
        if (enterpriseUser != null) {
            request.setProperty(USER, enterpriseUser);
            setUserName(request, enterpriseUser.getUsername());
        }
    }

    public static void setUserName(ContainerRequestContext request, String username) {
        request.setProperty(USERNAME, username);
    }

    /**
     * Clears anything cached under CLIENT_VERSION_DTO before storing the new version string, so a
     * value kept for an earlier version does not remain.
     */
    public static void setClientVersion(ContainerRequestContext request, String clientVersion) {
        request.setProperty(CLIENT_VERSION_DTO, null);
        request.setProperty(CLIENT_VERSION, clientVersion);
    }

    public static void setDeviceId(ContainerRequestContext request, long deviceId) {
        setDeviceId(request, Long.toString(deviceId));
    }

    public static void setDeviceId(ContainerRequestContext request, String deviceId) {
        request.setProperty(DEVICE_ID, deviceId);
    }
    public static String getDeviceId(ContainerRequestContext request) {
        return (String) request.getProperty(DEVICE_ID);
    }
    /**
     * 16 random bytes give a 24-character URL-safe Base64 id ending in "==", which tags log output
     * for the current thread.
     */
    public static void initialize() {
        ThreadContext.put("thread_name", Base64.getUrlEncoder().encodeToString(EncryptionUtil.getRandomByteArray(16)));
    }

    /**
     * Same thread tag as initialize(), plus the remote address that getRemoteAddress later
     * returns.
     */
    public static void initialize(ContainerRequestContext requestContext, String remoteAddr) {
        requestContext.setProperty(REMOTE_ADDRESS, remoteAddr);
        ThreadContext.put("thread_name", Base64.getUrlEncoder().encodeToString(EncryptionUtil.getRandomByteArray(16)));
    }

    /**
     * command, login_identity, client_version and result_code are written only when the attribute
     * is absent and, except the result code, the value is not blank, so the first caller's values
     * are kept. A success without a code becomes "S:OK"; a failure concatenates the code, so a
     * null code yields "F:null".
     */
    private static void setHttpRequestProperties(HttpServletRequest httpRequest, String command, String loginIdentity, String clientVersion,
                                        boolean success, String resultCode, String additionalDataToLog, String requestDeviceId) {
        if (httpRequest != null) {
            if (httpRequest.getAttribute("command") == null && !StringUtil.isBlank(command))
                httpRequest.setAttribute("command", command);

            if (httpRequest.getAttribute("login_identity") == null && !StringUtil.isBlank(loginIdentity))
                httpRequest.setAttribute("login_identity", loginIdentity);

            if (httpRequest.getAttribute(CLIENT_VERSION) == null && !StringUtil.isBlank(clientVersion))
                httpRequest.setAttribute(CLIENT_VERSION, clientVersion);

            if (httpRequest.getAttribute(RESULTCODE) == null) {
                if (success)
                    httpRequest.setAttribute(RESULTCODE, "S:" + (resultCode == null ? "OK" : resultCode));
                else
                    httpRequest.setAttribute(RESULTCODE, "F:" + resultCode);
            }
            // Rebuilt on every call: thread id, then the device id (the attribute, else
            // requestDeviceId, else "0"), then additionalDataToLog, then the attribute's previous
            // value. For example, "Xy== 42 extra prior" results from thread id "Xy==", device
            // "42", additional data "extra" and old value "prior".
            final StringBuilder sb = new StringBuilder();
            sb.append(ThreadContext.get("thread_name")).append(" ")
                    .append(httpRequest.getAttribute(DEVICE_ID) == null ? (requestDeviceId == null ? "0" : requestDeviceId) : httpRequest.getAttribute(DEVICE_ID));
            String myAdditionalData = (String) httpRequest.getAttribute(ADDITIONAL_DATA_TO_LOG);
            if (!StringUtil.isBlank(additionalDataToLog)) {
                sb.append(" ").append(additionalDataToLog);
            }
            if (!StringUtil.isBlank(myAdditionalData)) {
                if (!sb.isEmpty()) sb.append(" ");
                sb.append(myAdditionalData);
            }
            httpRequest.setAttribute(ADDITIONAL_DATA_TO_LOG, sb.toString());
        }
    }

    /**
     * Keeps the first stored code. A 2xx status gives "S:" plus the code, or "S:OK" when it is
     * null; any other status gives "F:" plus the code, e.g. 404 with "not_found" gives
     * "F:not_found".
     */
    public static void setResultCode(ContainerRequestContext request, int statusCode, String resultCode) {
        if (getResultCode(request) == null) {

            if (statusCode >= 200 && statusCode <= 299) {
                request.setProperty(RESULTCODE, "S:" + (resultCode == null ? "OK" : resultCode));
            } else {
                request.setProperty(RESULTCODE, "F:" + resultCode);
            }
        }
    }
    /**
     * Same rule as the int overload, with the status taken from the ResponseCode and its code used
     * as the suffix.
     */
    public static void setResultCode(ContainerRequestContext request, ResponseCode responseCode) {
        if (getResultCode(request) == null) {
            int statusCode = responseCode.getStatus().getStatusCode();
            if (statusCode >= 200 && statusCode <= 299) {
                request.setProperty(RESULTCODE, "S:" + (responseCode.getCode() == null ? "OK" : responseCode.getCode()));
            } else {
                request.setProperty(RESULTCODE, "F:" + responseCode.getCode());
            }
        }
    }

    public static String getResultCode(ContainerRequestContext request) {
        return  (String) request.getProperty(RESULTCODE);
    }



    /**
     * Converts the context's properties into servlet attributes. The command is the absolute
     * request URI and the login identity is the username. The stored code is split back into flag
     * and suffix: "F:throttled" gives success false and code "throttled", while no stored code
     * gives success true and a null code, which setHttpRequestProperties writes as "S:OK".
     */
    public static void setRequestProperties(HttpServletRequest httpRequest, ContainerRequestContext request) {
        String clientVersionobj = (String) request.getProperty(CLIENT_VERSION);
        String clientVersion =  clientVersionobj == null ? "" : clientVersionobj;
        // The stored result code already carries its "S:" or "F:" prefix.
        String resultCode = getResultCode(request);
        setHttpRequestProperties(httpRequest, request.getUriInfo().getAbsolutePath().toString(), (String)request.getProperty(USERNAME),
                clientVersion, resultCode == null || resultCode.startsWith("S:"), resultCode == null ? null : resultCode.substring(2), getAdditionalInfo(request),
                (String) request.getProperty(DEVICE_ID));
    }

    /**
     * Reads the whole body, which consumes the input stream, and stores it both as a String in the
     * platform default charset and as raw bytes. Any failure is only logged and leaves both
     * attributes unset.
     */
    public static void setInputAsAttribute(final HttpServletRequest request, final  String path) {
        try {
            final byte[] inputBytes = streamToByteArray(request.getInputStream());
            request.setAttribute("INPUT_DATA", new String(inputBytes));
            request.setAttribute("INPUT_DATA_BYTES", inputBytes);
        } catch (Exception e) {
            apiRequestLogger.info("From IP: {}, URL: {}, Error {}, {} ", request.getRemoteAddr(), path, e.getMessage(), "couldn't decrypt with rsa");
        }
    }

    /**
     * Copies in reads of up to 10000 bytes until read returns -1; only the output buffer is
     * closed, and the caller keeps ownership of ins.
     */
    public static byte[] streamToByteArray(InputStream ins) throws IOException {
        try (final ByteArrayOutputStream output = new ByteArrayOutputStream();) {
            int n = 0;
            byte[] buff = new byte[10000];
            while (-1 != (n = ins.read(buff))) {
                output.write(buff, 0, n);
            }
            return output.toByteArray();
        }
    }

    /**
     * Collects the HEADER_FILTER_LIST headers before delegating to the private overload.
     */
    public static void logRequest(final String path, final byte[] requestBytes, final HttpServletRequest request ) {
        final String remoteAddress = request.getRemoteAddr();
        Map<String, String> headerMap = getHeaderMap(request);

        logRequest(path, requestBytes, remoteAddress, headerMap);

    }

    public static void logRequest(final String path, final byte[] requestBytes, final String remoteAddress) {
        logRequest(path, requestBytes, remoteAddress, null);
    }


    /**
     * Nothing is logged when info is disabled or the path contains "/rest/breachwatch". A body of
     * up to 48000 bytes goes on one line. A larger one is logged in 48000-byte chunks with their
     * starting offsets, e.g. 100000 bytes give offsets 0, 48000 and 96000, the last chunk holding
     * 4000 bytes. Every exception, including a null byte array, is logged at error level and not
     * rethrown.
     */
    private static void logRequest(final String path, final byte[] requestBytes, final String remoteAddress, Map<String, String> headerMap) {
        try {
            if (apiRequestLogger.isInfoEnabled() && !path.contains("/rest/breachwatch")) {
                String encRequestBytes = null;
                if (requestBytes.length <= MAX_LOG_LENGTH) {
                    encRequestBytes = Base64.getUrlEncoder().encodeToString(requestBytes);
                }
                if (encRequestBytes != null && encRequestBytes.length() <= MAX_ENC_LOG_LENGTH) {
                    apiRequestLogger.info("From IP: {}, URL: {}, Encoded API Request: {}", remoteAddress, path, encRequestBytes);
                } else {
                    for (int i = 0; i < requestBytes.length; i += MAX_LOG_LENGTH) {
                        apiRequestLogger.info("From IP: {}, URL: {}, starting byte #: {}, Encoded API Request: {}", remoteAddress, path, i, encode(requestBytes, i));
                    }
                }
            }
        } catch (Exception e) {
            apiRequestLogger.error("From IP: {}, URL: {}, Error: {},{}", remoteAddress, path, e.getMessage(), e.getClass().getSimpleName());
        }
    }

    /**
     * The end index is clamped to the array length, so the last chunk may be shorter than
     * MAX_LOG_LENGTH.
     */
    public static String encode(byte[] bytes, int startingpos) {
        final byte[] subBytes = Arrays.copyOfRange(bytes, startingpos, Math.min(startingpos+MAX_LOG_LENGTH, bytes.length));
        return Base64.getUrlEncoder().encodeToString(subBytes);
    }

    /**
     * Two empty Optionals are equal; two present ones are compared with the contained value's
     * equals.
     */
    public static <T> boolean equals(Optional<T> opt1, Optional<T> opt2) {
        if (opt1.isPresent() != opt2.isPresent()) {
            return false;
        } else {
            if (opt1.isPresent()) {
                return opt1.get().equals(opt2.get());
            } else {
                return true;
            }
        }
    }

    /**
     * A header missing from the request is stored with a null value, which HashMap accepts.
     */
    private static Map<String, String> getHeaderMap(HttpServletRequest request) {
        Map<String, String> headerMap = new HashMap();
        HEADER_FILTER_LIST.forEach(k -> {
            headerMap.put(k, request.getHeader(k));
        });
        return headerMap;
    }
    /**
     * Returns "" for a null map; otherwise entries are joined as "key: value" separated by ", ",
     * in HashMap iteration order rather than list order.
     */
    private static String getRequestHeaders(Map<String, String> headerMap) {
        if (headerMap == null) return "";

        StringJoiner headerStr = new StringJoiner(", ");
        headerMap.forEach((key, value) -> {
            String headerVal = MessageFormat.format("{0}: {1}", key, value);
            headerStr.add(headerVal);
        });
        return headerStr.toString();
    }


}
