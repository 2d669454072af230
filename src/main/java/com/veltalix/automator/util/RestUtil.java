/*
 * A Guice singleton that encrypts and decrypts through the inherited GCMEncrypter methods, either
 * with a raw key or with a Key looked up in its keys map by KeyType name. It also builds localized
 * JSON error responses and encrypted octet-stream responses. Protobuf payloads are parsed with a
 * chain of parsePayload calls: decrypt if a KeyType is given, then parse, then validate. Missing,
 * undecryptable, unparseable or unknown-field payloads become ApiValidationException with
 * bad_request. The keys map starts empty, so a KeyType without an entry passes a null Key to the
 * inherited methods.
 */
package com.veltalix.automator.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.veltalix.automator.datatype.Locales;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.exception.ApiValidationException;
import com.veltalix.automator.util.exception.ResponseCode;
import com.veltalix.proto.Authentication;
import com.veltalix.proto.Tokens;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Key;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

import static com.veltalix.automator.util.exception.ResponseCode.bad_request;

@Singleton
public class RestUtil extends GCMEncrypter {
    /**
     * Keyed by KeyType.name(), e.g. "DEVICE_TOKEN_ENCRYPTION", not by the numeric id.
     */
    private final Map<String, Key> keys;

    @Inject
    public RestUtil() {
        this.keys = new HashMap<>();
    }

    /**
     * Ids are not contiguous (1, 2, 3, 6, 7, 8); lookup scans all values and returns null for an
     * id with no match, such as 4.
     */
    public enum KeyType {

        DEVICE_TOKEN_ENCRYPTION(1),
        SESSION_TOKEN_VALIDATION(2),
        KINFO_SERVER_TRANSMISSION(3),
        PUSH_SERVER_REST_ENCRYPTION(6),
        LAMBDA_REST_ENCRYPTION(7),
        SHARED_KEY_ENCRYPTION(8);
        private final int id;

        KeyType(int id) { this.id = id; }
        public int getId() {
            return id;
        }
        public static KeyType lookup(int keyTypeId ) {
            for (KeyType keyType: KeyType.values()) {
                if (keyType.getId() == keyTypeId) {
                    return keyType;
                }
            }
            return null;
        }


    }

    public enum Algorithm {
        V2(2),
        V3(3) ,
        UNKNOWN(0);
        private final int id;
        Algorithm(int id) { this.id = id; }
        public int getId() {
            return id;
        }
    }

    public enum  EnterpriseRelation {
        OWNS,
        CAN_READ,
        CAN_EDIT,
        CAN_SHARE
    }


    public byte[] decrypt(KeyType keyType, ByteString encryptedBytes) {
        return decrypt(keyType, encryptedBytes.toByteArray());
    }
    /**
     * A null or blank string returns null without decrypting; otherwise the string is URL-safe
     * Base64 decoded, and malformed input makes the decoder throw IllegalArgumentException.
     */
    public byte[] decrypt(KeyType keyType, String encodedEncryptedValue) {
        if (StringUtil.isBlank(encodedEncryptedValue)) return null;
        return decrypt(keyType, Base64.getUrlDecoder().decode(encodedEncryptedValue));
    }

    public byte[] decrypt(KeyType keyType, byte[] encryptedValue) {
        return decrypt(keys.get(keyType.name()), encryptedValue);
    }

    public byte[] decrypt(Key key, byte[] encryptedBytes) {
        return decrypt(key, encryptedBytes, null);
    }

    public byte[] decrypt(byte[] key, ByteString encryptedBytes) {
        return decrypt(key, encryptedBytes.toByteArray());
    }

    public ByteString encryptAsByteString(ByteString key, byte[] bytes) {
        return ByteString.copyFrom(encrypt(key.toByteArray(), bytes));
    }
    public ByteString encryptAsByteString(ByteString key, Message bytes) {
        return encryptAsByteString(key, bytes.toByteString());
    }
    public ByteString encryptAsByteString(ByteString key, ByteString bytes) {
        return ByteString.copyFrom(encrypt(key.toByteArray(), bytes.toByteArray()));
    }
    public ByteString encryptAsByteString(KeyType keyType, Message obj) {
        return encryptAsByteString(keyType, obj.toByteString());
    }

    public ByteString encryptAsByteString(KeyType keyType, ByteString obj) {
        return encryptAsByteString(keyType, obj.toByteArray());
    }

    /**
     * Any exception is turned into a null result, so callers such as encryptedLoginTokenWithState
     * get null instead of a thrown error; the ByteString-key overloads above do not catch.
     */
    public ByteString encryptAsByteString(KeyType keyType, byte[] bytes) {
        try {
            return ByteString.copyFrom(encrypt(keys.get(keyType.name()), bytes, null));
        } catch (Exception e) {
            return null;
        }
    }

    public Response respond(ResponseCode responseCode, JSONObject errorResponse,
                            Authentication.SupportedLanguage supportedLanguage) {
        return respond(responseCode, errorResponse, Locales.getLocale(supportedLanguage));
    }
    public Response respond(ResponseCode responseCode, JSONObject errorResponse,
                            Authentication.SupportedLanguage supportedLanguage, String replaceValue) {
        return respond(responseCode, errorResponse, Locales.getLocale(supportedLanguage), replaceValue);
    }

    public Response respond(ResponseCode responseCode, JSONObject errorResponse, Locale locale) {
        return prepareResponse(responseCode, errorResponse, locale, null);
    }
    public Response respond(ResponseCode responseCode, JSONObject errorResponse, Locale locale, String replaceValue) {
        return prepareResponse(responseCode, errorResponse, locale, replaceValue);
    }

    /**
     * A null errorResponse is replaced with a new object; otherwise the caller's object is
     * modified, with "error" and "message" overwritten. With replaceValue, every "XXX" in the
     * translated text is substituted, e.g. "Limit is XXX" with "5" becomes "Limit is 5". The HTTP
     * status comes from the ResponseCode.
     */
    private Response prepareResponse(ResponseCode responseCode, JSONObject errorResponse, Locale locale, String replaceValue) {
        if (errorResponse == null) errorResponse = new JSONObject();
        if (replaceValue == null) {
            errorResponse.put("error", responseCode.name())
                    .put("message", TranslationBean.translate(responseCode.getTranslationKey(), locale));
        } else {
            errorResponse.put("error", responseCode.name())
                    .put("message", TranslationBean.translate(responseCode.getTranslationKey(), locale).replace("XXX", replaceValue));
        }
        return Response.status(responseCode.getStatus()).type(MediaType.APPLICATION_JSON).entity(errorResponse.toString()).build();
    }

    /**
     * Always status 200; the body is the protobuf message encrypted with the given transmission
     * key.
     */
    public Response encryptResponse(ByteString transmissionKey, GeneratedMessage response) {
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_OCTET_STREAM).
                entity(encryptAsByteString(transmissionKey, response)).build();
    }

    /**
     * Fails when the parsed message carries fields its schema does not define, which protobuf
     * keeps as unknown fields instead of dropping.
     */
    public void validate(GeneratedMessage message, Authentication.SupportedLanguage supportedLanguage) {
        if (!message.getUnknownFields().asMap().isEmpty()) {
            throw new ApiValidationException(bad_request,
                    "Unknown Fields", supportedLanguage, message.getClass().getName() + " has unknown fields");
        }
    }

    public ByteString encryptedLoginTokenWithState(Tokens.LoginToken.Builder loginToken, Authentication.LoginState loginState) {
        return encryptAsByteString(RestUtil.KeyType.DEVICE_TOKEN_ENCRYPTION,
                loginToken.setLoginState(loginState).build());
    }
    /**
     * A null payload and a parse failure both map to bad_request with distinct titles; a parsed
     * message still has to pass validate. The ByteString overload below follows the same steps.
     */
    public <T extends GeneratedMessage> T parsePayload(byte[] payload, Authentication.SupportedLanguage supportedLanguage,
                                                       Parser<T> parser) {
        if (payload == null) {
            throw new ApiValidationException(bad_request,
                    "Missing Payload", supportedLanguage, "Missing decrypted payload");
        }
        T message;
        try {
            message = parser.parseFrom(payload);
        } catch (InvalidProtocolBufferException e) {
            throw new ApiValidationException(bad_request, "Payload Did Not Parse", supportedLanguage,  "unable to parse decrypted payload");
        }
        validate(message, supportedLanguage);
        return message;
    }
    public <T extends GeneratedMessage> T parsePayload(ByteString payload, Authentication.SupportedLanguage supportedLanguage,
                                                       Parser<T> parser) {
        if (payload == null) {
            throw new ApiValidationException(bad_request,
                    "Missing Payload", supportedLanguage, "Missing decrypted payload");
        }
        T message;
        try {
            message = parser.parseFrom(payload);
        } catch (InvalidProtocolBufferException e) {
            throw new ApiValidationException(bad_request, "Payload Did Not Parse", supportedLanguage,  "unable to parse decrypted payload");
        }
        validate(message, supportedLanguage);
        return message;
    }

    /**
     * Decrypts with the key registered for keyType; a null result, such as from a blank-equivalent
     * input, is reported as "Payload Did Not Decrypt" before any parsing.
     */
    public <T extends GeneratedMessage>  T parsePayload(ByteString payload, KeyType keyType,
                                                        Authentication.SupportedLanguage supportedLanguage, Parser<T> parser) {
        final byte[] bytes = decrypt(keyType, payload);
        if (bytes == null) {
            throw new ApiValidationException(bad_request, "Payload Did Not Decrypt", supportedLanguage,
                    "unable to parse message: "+ parser.getClass());
        }
        return parsePayload(ByteString.copyFrom(bytes), supportedLanguage, parser);
    }
    /**
     * Takes both the payload bytes and the language for error messages from the decrypted request.
     */
    public <T extends GeneratedMessage> T parsePayload(Tokens.ApiDecryptedRequest decryptedRequest, Parser<T> parser) {
        return parsePayload(decryptedRequest.getApiRequestPayload().getPayload(),
                decryptedRequest.getSupportedLanguage(), parser);
    }

    /**
     * Pairs a decrypted request with the message parsed from its payload.
     */
    public static class DecryptedRequestPayload<T extends  GeneratedMessage> {
        public final Tokens.ApiDecryptedRequest decryptedRequest;
        public final T payload;

        public DecryptedRequestPayload(Tokens.ApiDecryptedRequest decryptedRequest, T payload) {
            this.decryptedRequest = decryptedRequest;
            this.payload = payload;
        }
    }

    /**
     * "description" is the exception's message; org.json drops a key put with a null value, so an
     * exception without a message produces no description.
     */
    public JSONObject jsonFromException(ResponseCode responseCode, Throwable ex, Authentication.SupportedLanguage supportedLanguage) {
        JSONObject obj = new JSONObject();
        obj.put("error", responseCode.name())
                .put("message", TranslationBean.translate(responseCode.getTranslationKey(), Locales.getLocale(supportedLanguage)) )
                .put("description",  ex.getMessage());
        return obj ;
    }
}
