/*
 * Base servlet for the automator's API endpoints. A GET request gets a rate-limit check and then a
 * plain-text reply, while every other method goes to process with a fresh EndpointContext. doPost
 * handles a POST body in order: it verifies the signature over the raw bytes, decodes the
 * envelope, loads the tenant configuration, rate-limits per automator and runs the service action.
 * Its finally block then hands the result to finishApiCall. finishApiCall encrypts the protobuf
 * reply with the request's transmission key, or writes a JSON error when no key was recovered, and
 * the EndpointContext carries state, errors and status overrides between these steps.
 */
package com.veltalix.automator.rest;

import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.SSLConfigType;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.ApiEnvelope;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.SupportedLocale;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.crypto.ApiRequestSignatureVerifier;
import com.veltalix.automator.util.crypto.EncryptionConstants;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.filter.RateLimitRestFilter;
import com.veltalix.automator.util.saml.Saml2Util;
import com.veltalix.proto.Automator;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public abstract class AutomatorEndpoint extends HttpServlet {

    public static final Logger logger = LogManager.getLogger(AutomatorEndpoint.class);

    // CONSTANTS
    public static final String FORBID_KEY_TYPE_2_FIELD = "isEccOnly";

    /**
     * 366 days is 31,622,400 seconds, so the header value reads max-age=31622400;
     * includeSubDomains.
     */
    protected static final long ONE_YEAR_IN_SECONDS = TimeUnit.DAYS.toSeconds(366);
    public static final String HSTS_HEADER = "Strict-Transport-Security";
    protected static final String HSTS_HEADER_VALUE = "max-age=" + ONE_YEAR_IN_SECONDS + "; includeSubDomains";

    // FIELDS
    @Inject
    protected ApiUtil apiUtil;
    @Inject
    protected Saml2Util saml2Util;
    @Inject
    protected ApiRequestSignatureVerifier apiRequestSignatureVerifier;

    /**
     * Path this servlet serves; it appears in logs, in the GET reply and in rate-limit calls, and
     * doPost compares it with /approve_device.
     */
    protected final String endpoint;
    /**
     * Forwarded unchanged to decodeApiRequest; the single-argument constructor sets it to false.
     */
    protected final boolean allowsUnencryptedTransmissionKey;


    // CONSTRUCTORS
    @Inject
    public AutomatorEndpoint(String endpoint) {
        // Delegates so that the dependency lookups below run for both constructors.
        this(endpoint, false);
    }

    public AutomatorEndpoint(String endpoint, boolean allowsUnencryptedTransmissionKey) {
        this.endpoint = endpoint;
        this.allowsUnencryptedTransmissionKey = allowsUnencryptedTransmissionKey;

        // Fall back to the server injector when the fields were not injected
        if (this.apiUtil == null) {
            this.apiUtil = AutomatorServer.injector.getInstance(ApiUtil.class);
        }
        if (this.saml2Util == null) {
            this.saml2Util = AutomatorServer.injector.getInstance(Saml2Util.class);
        }
        if (this.apiRequestSignatureVerifier == null) {
            this.apiRequestSignatureVerifier = AutomatorServer.injector.getInstance(ApiRequestSignatureVerifier.class);
        }
    }


    // SERVICE METHODS
    @Override
    public void destroy() {
        logger.info("Stopping endpoint {}", endpoint);
    }


    // PUBLIC METHODS
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("Automator received a {} {} request from {}", request.getMethod(), endpoint, request.getRemoteAddr());
        // Only GET is answered here; every other method, POST included, goes to process, whose
        // default reply is 501 unless a subclass overrides it.
        if (request.getMethod().equals("GET")) {
            // filter returns true when the rate limiter has already answered, so genericGet runs
            // only when it returns false.
            if (!filter(request, response)) {
                try {
                    genericGet(response);
                } catch (Exception ex) {
                    // Any exception escaping genericGet becomes a 500 carrying its message.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
                }
            }
        } else {
            // A new context for each request keeps state, errors and status overrides from
            // carrying over between calls.
            process(request, response, new EndpointContext());
        }
    }

    protected boolean filter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // GET checks pass 0 as the automator id, since no signed request has been decoded at this
        // point.
        return RateLimitRestFilter.staticFilter(request, response, getClass(), endpoint, 0L);
    }

    /**
     * Every exit goes through the finally block, including the early returns in the try and the
     * catch, and that block writes the response unless the rate-limit filter has answered. The
     * body is read once into bytes so the signature is checked over exactly the bytes that are
     * then decoded.
     */
    protected <T extends GeneratedMessage> void doPost(HttpServletRequest request, HttpServletResponse response,
                                                       ApiUtil.MessageService<T> restService, ApiUtil.MessageProducer<T> parser,
                                                       boolean persistState, EndpointContext context) throws IOException {
        // Declared outside the try so the finally block can read what decoding and the service
        // action produced; each stays null if its step was not reached.
        ApiEnvelope<T> apiEnvelope = null;
        Automator.AutomatorResponse.Builder apiResponse = null;
        try {
            byte[] requestBytes = ByteStreams.toByteArray(request.getInputStream());
            // This local exists only inside the try block, so the catch and finally blocks below
            // use the field endpoint; for a service that is not an AutomatorEndpoint, logs and the
            // per-automator rate limit use "unknown".
            String endpoint = restService instanceof AutomatorEndpoint ?
                    ((AutomatorEndpoint) restService).endpoint :
                    "unknown";
            ApiRequestSignatureVerifier.Result signatureResult = apiRequestSignatureVerifier.verify(
                    requestBytes,
                    request.getHeader("X-Automator-Request-Signature"),
                    request.getHeader("X-Automator-Request-Key-Id"),
                    request.getHeader("X-Automator-Request-Timestamp"),
                    request.getHeader("X-Automator-Request-Nonce"));
            // On rejection only the status is recorded; the finally block turns it into a bare 401
            // with no body and skips decoding, persistence and finishApiCall.
            if (!signatureResult.accepted()) {
                logger.warn("Rejected API request signature for {}: {}", endpoint, signatureResult.failureCategory().name());
                context.setHttpStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            logger.info("API request signature verified for {}", endpoint);
            // Decoding happens only after the signature passes, and it runs on the same bytes that
            // were verified.
            apiEnvelope = apiUtil.decodeApiRequest(ByteString.copyFrom(requestBytes), parser, allowsUnencryptedTransmissionKey);
            // Only a positive automator id selects a tenant configuration; with id 0 or a null
            // envelope the context keeps a null configuration, which sends the finally block to
            // the JSON error reply.
            if (apiEnvelope != null && apiEnvelope.getAutomatorId() > 0) {
                long signedAutomatorId = apiEnvelope.getAutomatorId();
                ConfigurationV3 tenantConfiguration = ConfigurationManager.getConfiguration(signedAutomatorId);
                context.setAutomatorId(signedAutomatorId);
                context.setConfiguration(tenantConfiguration);
            }
            logger.debug("automator: {}, api: {}, request body length: {}", apiEnvelope == null ? 0 : apiEnvelope.getAutomatorId(), endpoint, requestBytes.length);
            if (apiEnvelope != null && apiEnvelope.getPayload() != null) {
                // The response builder comes from the tenant configuration, and enabled starts
                // false until the finally block sets it from the configuration.
                apiResponse = context.getConfiguration().getAutomatorResponse();
                apiResponse.setEnabled(false);

                // set locale for response
                context.setLocale(SupportedLocale.lookup(apiEnvelope.getApiRequest().getLocale()));

                // rate-limit per automator
                if (RateLimitRestFilter.staticFilter(request, response, getClass(), endpoint, context.getAutomatorId())) {
                    // The message is only recorded here; it reaches the client only if the filter
                    // has not committed the response and, in finishApiCall, only when the state is
                    // RUNNING.
                    context.setErrorResponse(Automator.ErrorResponse.newBuilder()
                            .setMessage("Request was rate limited")
                            .build());
                } else {
                    T apiRequest = apiEnvelope.getPayload();
                    // The service fills apiResponse and the context; the third argument is true
                    // only when the payload type declares isEccOnly and it holds true.
                    restService.doAction(apiRequest, apiResponse, getFieldValue(apiRequest, FORBID_KEY_TYPE_2_FIELD, false), context);
                }
            } else {
                // A missing envelope or payload ends in the ERROR state, which finishApiCall logs
                // at info level.
                context.setErrorResponse(Automator.ErrorResponse.newBuilder()
                        .setMessage("Unable to decode incoming request")
                        .build());
                context.setAutomatorState(Automator.AutomatorState.ERROR);
            }
        } catch (Exception ex) {
            // Error counters are kept only when a tenant configuration was loaded; failures on
            // /approve_device also count as denied devices.
            if (context.getConfiguration() != null) {
                context.getConfiguration().incrementNumberOfErrors();
                if (endpoint.equals("/approve_device")) {
                    context.getConfiguration().incrementNumberOfDevicesDenied();
                }
            }

            // Give generic protobuf response
            apiUtil.setProtobufErrorResponse(response);

            String errorMessage = "Server error in " + endpoint;
            logger.error("{}: {}", errorMessage, ex.getMessage(), ex);

            context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
            context.setAutomatorState(Automator.AutomatorState.ERROR);

            // Without a configuration the finally block writes a JSON error, and this status makes
            // it a 500; with one, no override is recorded.
            if (context.getConfiguration() == null) {
                context.setHttpStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            // The finally block still runs after this return.
            return;
        } finally {
            // Comparing from the constant side also works when no status was recorded and
            // getHttpStatus returns null.
            if (Integer.valueOf(HttpServletResponse.SC_UNAUTHORIZED).equals(context.getHttpStatus())) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // The rate-limit filter has already answered the request with its error.
            if (response.isCommitted()) {
                return;
            }
            // Reached when no tenant was resolved or an exception came first; finishApiCall then
            // gets no key and writes a JSON error.
            if (context.getConfiguration() == null) {
                finishApiCall(response,null, context, null, false);
                return;
            }
            // persist changes to file
            boolean sendConfig = persistState
                    && context.getAutomatorId() > 0
                    && apiEnvelope != null
                    && apiEnvelope.getPayload() != null
                    && context.getConfiguration().isPersistingState();

            // State is saved only when the caller asked for it, the tenant id is positive, the
            // payload decoded and the configuration is persisting; the same flag decides whether
            // saved state is attached to the reply.
            if (sendConfig) {
                ConfigurationManager.persistStateToFile(context.getConfiguration(), ConfigurationManager.getMasterEncryptionKey());
            } 

            // Set essentials in response object
            if (apiResponse == null) {
                // A new builder is needed when the payload was missing or an exception came before
                // the configuration's builder was fetched.
                apiResponse = Automator.AutomatorResponse.newBuilder();
            }
            // Set last, so enabled and the id reflect the configuration after the service action
            // ran.
            apiResponse
                    .setEnabled(context.getConfiguration().isEnabled())
                    .setTimestamp(System.currentTimeMillis())
                    .setAutomatorId(context.getConfiguration().getAutomatorId());

            // Finally, complete API Call
            finishApiCall(response, apiResponse, context,
                    apiEnvelope == null ? null : apiEnvelope.getTransmissionKey(), sendConfig);
        }
    }

    /**
     * Write out response to client
     *
     * @param response - HTTPResponse object.  Used as Output for response
     * @param apiResponseBuilder - Response object about the state of the server
     * @param context - State of Automator for this request
     * @param transmissionKey - AES key for encrypting response
     * @param includeConfiguration - Should this response include current state
     * @throws IOException
     */
    protected void finishApiCall(@Nonnull HttpServletResponse response,
                                 Automator.AutomatorResponse.Builder apiResponseBuilder,
                                 EndpointContext context,
                                 SecretKeySpec transmissionKey,
                                 boolean includeConfiguration) throws IOException {
        // context is read here without a check, so callers must pass a non-null context, as both
        // calls in doPost do.
        Automator.AutomatorState automatorState = context.getAutomatorState();
        ConfigurationV3 configuration = context.getConfiguration();
        Automator.ErrorResponse errorResponse = context == null ? null : context.getErrorResponse();
        Integer httpStatusOverride = context == null ? null : context.getHttpStatus();

        try {
            // set HTTP Strict-Transport-Security header if SSL is enabled
            if (!ConfigurationManager.getMasterConfiguration().getSslMode().equals(SSLConfigType.SSL_NONE)) {
                response.setHeader(HSTS_HEADER, HSTS_HEADER_VALUE);
            }
            // Set version which is always included
            if (apiResponseBuilder == null) {
                apiResponseBuilder = Automator.AutomatorResponse.newBuilder();
            }
            apiResponseBuilder.setVersion(AutomatorServer.serverVersion);

            // DETERMINE HOW TO CONSTRUCT RESPONSE
            if (automatorState.equals(Automator.AutomatorState.ERROR)) {
                logger.info("Automator state is now {}", automatorState);
            } else if (!includeConfiguration) {
                logger.debug("Automator state is now {}", automatorState);
            }
            // A key means the request decoded, so the reply is the protobuf response encrypted
            // with it; without one a plain JSON error is sent instead.
            if (transmissionKey != null) {
                try {
                    // A wrong algorithm or length is only logged; encryption is still attempted,
                    // and any failure falls to the catch below.
                    if (!transmissionKey.getAlgorithm().equals("AES") || transmissionKey.getEncoded().length != EncryptionConstants.KEY_LENGTH) {
                        logger.debug("Wrong transmission key algorithm or length: {}, {}",
                                transmissionKey.getAlgorithm(), transmissionKey.getEncoded().length);
                    }
                    GCMEncrypter gcmEncrypter = new GCMEncrypter(transmissionKey);
                    // Only RUNNING with a recorded error, and NEEDS_INITIALIZATION, replace what
                    // the service built; other states, such as UNKNOWN_STATE or ERROR, keep the
                    // builder as it is.
                    if (automatorState.equals(Automator.AutomatorState.RUNNING)) {
                        // Add Error Information
                        if (errorResponse != null) {
                            // Clears the builder's response and sets the version again, so the
                            // reply carries the error in place of the service's result.
                            apiResponseBuilder.clearResponse();
                            apiResponseBuilder.setVersion(AutomatorServer.serverVersion);
                            apiResponseBuilder.setError(errorResponse);
                            logger.info("Returning ErrorResponse: {}", errorResponse.getMessage());
                        }
                    } else if (automatorState.equals(Automator.AutomatorState.NEEDS_INITIALIZATION)) {
                        apiResponseBuilder.clearResponse();
                        apiResponseBuilder.setVersion(AutomatorServer.serverVersion);

                        // Saved state goes into the not-initialized response only under the same
                        // conditions used for the configuration attachment below.
                        Automator.NotInitializedResponse notInitializedResponse = configuration.getNotInitializedResponse(
                                includeConfiguration && configuration.isPersistingState());
                        apiResponseBuilder.setNotInitialized(notInitializedResponse);
                    }

                    // Add Configuration Information
                    if (apiResponseBuilder.hasStatus() && includeConfiguration && configuration.isPersistingState()) {
                        byte[] config = ConfigurationManager.getPersistedState(configuration);
                        if (config != null) {
                            logger.debug("Sending configuration {}, state is {}", configuration.getAutomatorId(), configuration.getConfigurationState());
                            Automator.StatusResponse statusResponse = apiResponseBuilder.getStatus();
                            statusResponse = statusResponse.toBuilder().setConfig(ByteString.copyFrom(config)).build();
                            apiResponseBuilder.setStatus(statusResponse);
                        }
                    }

                    // The context's state is copied into every encrypted reply.
                    apiResponseBuilder.setAutomatorState(automatorState);

                    // FINISH RESPONSE AND SEND
                    logger.debug("Response: id={}, enabled={}, initialized={}, state={}, hasStatus={}, error={}, version={}",
                            apiResponseBuilder.getAutomatorId(),
                            apiResponseBuilder.getEnabled(),
                            apiResponseBuilder.getStatus().getInitialized(),
                            apiResponseBuilder.getAutomatorState(),
                            apiResponseBuilder.hasStatus(),
                            apiResponseBuilder.hasError(),
                            TextUtil.toString(apiResponseBuilder.getVersion()));
                    byte[] bytesOut = gcmEncrypter.encrypt(apiResponseBuilder.build().toByteArray());
                    // A status recorded in the context, such as 500 from doPost's catch, is
                    // applied before the body is written, because a committed response can no
                    // longer change its status.
                    if (httpStatusOverride != null) {
                        response.setStatus(httpStatusOverride);
                    }
                    response.getOutputStream().write(bytesOut);
                    response.getOutputStream().flush();
                } catch (Exception ex) {
                    logger.error("Error writing automator response: {}", ex.getMessage(), ex);
                    // Encryption or write failures are reported as a plain-text error.
                    apiUtil.setTextErrorResponse(response, "Exception while preparing HTTP response");
                }
            }
            else {
                logger.error("Transmission Key is null.  Requesting initialization.");
                try {
                    // Without a recorded error the reply reads {"result":"error","message":"Error
                    // decrypting request"}.
                    String errMessage = errorResponse == null ? "Error decrypting request" : errorResponse.getMessage();
                    JSONObject err = new JSONObject()
                            .put("result", "error")
                            .put("message", errMessage);
                    // The context status overrides whatever status setJSONErrorResponse would
                    // otherwise use.
                    if (httpStatusOverride != null) {
                        apiUtil.setJSONErrorResponse(response, err.toString(), httpStatusOverride);
                    } else {
                        apiUtil.setJSONErrorResponse(response, err.toString());
                    }
                    logger.debug("Wrote JSON error API Response");
                } catch (Exception ex) {
                    logger.error("Error writing automator response: {}", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the two inner blocks, such as reading the master
            // configuration's SSL mode.
            logger.error("Unable to send HTTP response.  Exception while preparing HTTP response: {}", ex.getMessage(), ex);
            apiUtil.setTextErrorResponse(response, "Exception while preparing HTTP response");
        }
    }

    public void process(HttpServletRequest request, HttpServletResponse response, EndpointContext context) throws IOException {
        // Subclasses override this; without an override every non-GET request gets 501.
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }


    // PROTECTED METHODS
    protected void genericGet(@Nonnull HttpServletResponse response) throws IOException {
        try {
            // The body is "GET " plus the path, for example GET /approve_device, sent with status
            // 200.
            String msg = "GET " + endpoint;
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/plain");
            response.getWriter().print(msg);
        } catch (Exception ex) {
            logger.error("Error during GET of {}: {}", endpoint, ex.getMessage(), ex);
            // The error text joins the endpoint, the current date and the exception message, and
            // is sent with 400.
            String msg = endpoint + " error! " + new Date() + " " + ex.getMessage();
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
        }
    }

    public String convertToDestinationUrl(String ssoEntityId){

        // Inserts sso after sso/saml unless sso/saml/sso already appears, so idp/sso/saml/42
        // becomes idp/sso/saml/sso/42; replace rewrites every occurrence of sso/saml.
        if(!ssoEntityId.contains("sso/saml/sso")){
            return ssoEntityId.replace("sso/saml","sso/saml/sso");
        }
        return ssoEntityId;

    }

    public boolean getFieldValue(GeneratedMessage message, String fieldName, boolean defaultValue) {
        // Finds the field by name in the message's descriptor, so it works for any request type
        // without casting.
        Descriptors.FieldDescriptor fieldDescriptor = message.getDescriptorForType().findFieldByName(fieldName);
        // defaultValue is returned only when the type has no such field.
        if (fieldDescriptor == null) return defaultValue;
        // A present field yields true only when its value equals Boolean.TRUE, so a false or
        // non-boolean field gives false.
        return Boolean.TRUE.equals(message.getField(fieldDescriptor));
    }

}
