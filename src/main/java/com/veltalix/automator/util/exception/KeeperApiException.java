/*
 * IOException carrying an API failure's HTTP status, the request body bytes, the parsed error JSON
 * and the underlying exception. Only the first constructor sets the bytes and the JSON; the others
 * leave them null and report status 500.
 */
package com.veltalix.automator.util.exception;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Custom exception for dealing with errors from Keeper API Information
 *
 */
public class KeeperApiException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int httpResponseCode;
    private final byte[] requestBytes;
    private final JSONObject errorJson;
    private final Exception originalException;

    /**
     * The exception is kept in originalException but is not passed as the cause, so getCause() is
     * null here. A non-positive status such as 0 or -1 becomes 500, while 404 is kept.
     */
    public KeeperApiException(String message, int httpResponseCode, byte[] requestBytes, JSONObject errorJson, Exception ex) {
        super(message);
        this.errorJson = errorJson;
        this.requestBytes = requestBytes;
        this.httpResponseCode = (httpResponseCode > 0)?httpResponseCode:500;
        this.originalException = ex;
    }

    public KeeperApiException(Exception ex) {
        super(ex);
        this.errorJson = null;
        this.requestBytes = null;
        this.httpResponseCode = 500;
        this.originalException = ex;
    }

    public KeeperApiException(String message, Exception ex) {
        super(message, ex);
        this.errorJson = null;
        this.requestBytes = null;
        this.httpResponseCode = 500;
        this.originalException = ex;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     * Returns the stored array itself, so callers share it with this exception.
     */
    public byte[] getRequestBytes() {
        return requestBytes;
    }

    public JSONObject getErrorJson() {
        return errorJson;
    }

    public Exception getOriginalException() {
        return originalException;
    }
}
