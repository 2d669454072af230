/*
 * Checked exception that carries a ResponseCode plus an optional message key and JSON properties,
 * which stay null unless the longer constructors supply them. No message is passed to Exception,
 * so getMessage() returns null. ApiValidationException and SAMLException read getMessageKey
 * instead.
 */
package com.veltalix.automator.util.exception;

import org.json.JSONObject;

public class ResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ResponseCode responseCode;
    private String messageKey;
    private JSONObject additionalProperties;

    public ResponseException(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseException(ResponseCode responseCode, String messageKey) {
        this.responseCode = responseCode;
        this.messageKey = messageKey;
    }

    public ResponseException(ResponseCode responseCode, String messageKey, JSONObject additionalProperties) {
        this.responseCode = responseCode;
        this.messageKey = messageKey;
        this.additionalProperties = additionalProperties;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public JSONObject getAdditionalProperties() {
        return additionalProperties;
    }
}
