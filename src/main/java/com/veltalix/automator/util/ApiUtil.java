/*
 * Turns a POST body into an ApiEnvelope in stages: it parses the ApiRequest protobuf, then gets
 * the AES transmission key, either directly or by EC decryption with the automator's private key
 * from ConfigurationManager. It then decrypts the payload with AES-GCM and hands it to the
 * endpoint's parser. A failure after the first parse still returns an envelope with the later
 * parts null, so the caller knows which automator asked and what key, if any, it has. The error
 * helpers set status and content type and, for JSON and text, write a UTF-8 body. The class keeps
 * no state between calls.
 */
package com.veltalix.automator.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.rest.EndpointContext;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionConstants;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.proto.Authentication;
import com.veltalix.proto.Automator;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decodes the API request envelope sent to the POST endpoints and writes their error replies.
 */
@Singleton
public class ApiUtil {
    private static final Logger logger = LogManager.getLogger(ApiUtil.class);

    /**
     * The work an endpoint does for a decoded request.
     */
    public interface MessageService<T extends GeneratedMessage> {
        /**
         * Implementations report through the supplied response builder; nothing is returned.
         */
        void doAction(T apiRequest, Automator.AutomatorResponse.Builder apiResponse, boolean forbidKeyType2,
                      EndpointContext context);
    }

    /**
     * Parses the decrypted payload, e.g. {@code Automator.StatusRequest::parseFrom}.
     */
    public interface MessageProducer<T> {
        /**
         * An InvalidProtocolBufferException thrown here is caught by decodeApiRequest's general
         * handler, which gives an envelope with neither key nor payload.
         */
        T parseFrom(byte[] payload) throws InvalidProtocolBufferException;
    }

    @Inject
    public ApiUtil() {
    }

    /**
     * Decodes an {@code Authentication.ApiRequest}. The transmission key comes either as its raw 32
     * bytes, accepted only where the endpoint allows it, or encrypted to the automator's EC public
     * key. The payload is encrypted with the transmission key. A step that fails leaves the key or
     * the payload out of the envelope; nothing is thrown.
     *
     * @return the envelope, or null if the body is not an ApiRequest
     */
    public <T extends GeneratedMessage> ApiEnvelope<T> decodeApiRequest(ByteString body, MessageProducer<T> parser,
                                                                       boolean allowsUnencryptedTransmissionKey) {
        Authentication.ApiRequest apiRequest;
        try {
            // A body that does not parse is the only case that returns null; every later failure
            // returns an envelope.
            apiRequest = Authentication.ApiRequest.parseFrom(body);
        } catch (InvalidProtocolBufferException ex) {
            logger.info("Unable to parse the API request: {}", ex.getMessage());
            return null;
        }
        try {
            // A field exactly KEY_LENGTH bytes long is taken as the raw key, and any other length
            // as EC ciphertext. For example, a 32-byte field skips decryption, while a longer one
            // goes to ECEncryptionUtilFIPS.
            byte[] keyBytes = apiRequest.getEncryptedTransmissionKey().toByteArray();
            if (keyBytes.length == EncryptionConstants.KEY_LENGTH) {
                if (!allowsUnencryptedTransmissionKey) {
                    logger.info("Unencrypted transmission key refused for automator {}", apiRequest.getAutomatorId());
                    // When the endpoint refuses raw keys, no key is returned, so nothing
                    // downstream can use the key sent in the clear.
                    return new ApiEnvelope<>(apiRequest, null, null);
                }
            } else {
                // The private key belongs to the automator named by the id in the request. Any
                // exception from the lookup or the decryption is caught below.
                keyBytes = ECEncryptionUtilFIPS.decryptWithPrivateKey(keyBytes,
                        ConfigurationManager.getConfiguration(apiRequest.getAutomatorId()).getPrivateEncryptionKey());
            }
            // Checked again after EC decryption, whose result may be null or of another length.
            // Only a KEY_LENGTH result becomes an AES key.
            if (keyBytes == null || keyBytes.length != EncryptionConstants.KEY_LENGTH) {
                logger.info("Unable to decrypt the transmission key for automator {}", apiRequest.getAutomatorId());
                return new ApiEnvelope<>(apiRequest, null, null);
            }
            SecretKeySpec transmissionKey = new SecretKeySpec(keyBytes, "AES");
            // A null result from the GCM decrypter is handled below. Unlike the other failure
            // paths, that envelope keeps the key.
            byte[] payload = new GCMEncrypter(transmissionKey).decrypt(apiRequest.getEncryptedPayload().toByteArray());
            if (payload == null) {
                logger.info("Unable to decrypt the payload for automator {}", apiRequest.getAutomatorId());
                return new ApiEnvelope<>(apiRequest, transmissionKey, null);
            }
            return new ApiEnvelope<>(apiRequest, transmissionKey, parser.parseFrom(payload));
        } catch (Exception ex) {
            logger.info("Unable to decode the API request for automator {}: {}", apiRequest.getAutomatorId(), ex.getMessage());
            return new ApiEnvelope<>(apiRequest, null, null);
        }
    }

    /**
     * Marks the reply as a failed protobuf reply; the caller still writes its body.
     */
    public void setProtobufErrorResponse(HttpServletResponse response) {
        // Only status and content type are set; unlike the other helpers, no body is written or
        // flushed.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("application/x-protobuf");
    }

    /**
     * Uses 400 Bad Request as the status.
     */
    public void setJSONErrorResponse(HttpServletResponse response, String json) throws IOException {
        setJSONErrorResponse(response, json, HttpServletResponse.SC_BAD_REQUEST);
    }

    public void setJSONErrorResponse(HttpServletResponse response, String json, int status) throws IOException {
        writeErrorResponse(response, status, "application/json", json);
    }

    /**
     * Always uses status 500. An I/O failure while writing is logged and swallowed, so callers
     * need not handle it.
     */
    public void setTextErrorResponse(HttpServletResponse response, String message) {
        try {
            writeErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "text/plain", message);
        } catch (IOException ex) {
            logger.error("Unable to write the error response: {}", ex.getMessage());
        }
    }

    private void writeErrorResponse(HttpServletResponse response, int status, String contentType, String body)
            throws IOException {
        // Status and content type must be set before the body, because once the stream is written
        // and flushed the response is committed and headers can no longer change.
        response.setStatus(status);
        response.setContentType(contentType);
        response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }
}
