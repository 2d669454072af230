/*
 * Holds the results of decoding one API request, so an endpoint can tell how far decoding got. A
 * null key means the key step failed; a key with a null payload means the payload step failed.
 */
package com.veltalix.automator.util;

import com.veltalix.proto.Authentication;

import javax.crypto.spec.SecretKeySpec;

/**
 * A decoded API request: the envelope as received, the transmission key that encrypts the reply,
 * and the decrypted payload. The key and the payload are null when decoding stopped before them.
 */
public class ApiEnvelope<T> {
    /**
     * decodeApiRequest always supplies the parsed request here, and getAutomatorId reads from it.
     */
    private final Authentication.ApiRequest apiRequest;
    private final SecretKeySpec transmissionKey;
    private final T payload;

    public ApiEnvelope(Authentication.ApiRequest apiRequest, SecretKeySpec transmissionKey, T payload) {
        this.apiRequest = apiRequest;
        this.transmissionKey = transmissionKey;
        this.payload = payload;
    }

    /**
     * The automator id travels in the clear; the request signature covers the whole body.
     */
    public long getAutomatorId() {
        return apiRequest.getAutomatorId();
    }

    public Authentication.ApiRequest getApiRequest() {
        return apiRequest;
    }

    public SecretKeySpec getTransmissionKey() {
        return transmissionKey;
    }

    public T getPayload() {
        return payload;
    }
}
