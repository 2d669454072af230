/*
 * Request filter that reads the whole body, logs it, and parses it as a protobuf ApiRequest
 * checked by RestUtil; a read, parse or validation failure aborts the request with bad_request and
 * stops the filter. On success it stores the key type looked up from the request's public key id
 * and the remote host as request properties for later stages. The body stream is replaced with a
 * copy so the resource method can still read it.
 */
package com.veltalix.automator.util.filter;

import com.google.common.io.ByteStreams;
import com.veltalix.automator.util.RestUtil;
import com.veltalix.automator.util.TranslationBean;
import com.veltalix.automator.util.exception.ResponseCode;
import com.veltalix.proto.Authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GenericRestFilter implements ContainerRequestFilter {
    private static final Logger logger = LogManager.getLogger(RateLimitRestFilter.class);
    @Context
    protected HttpServletRequest httpServletRequest;
    @Context
    protected ResourceInfo resourceInfo;
    protected final RestUtil restUtil = new RestUtil();

    @Override
    public void filter(ContainerRequestContext requestContext) {

        // Runs first so the remote address property and thread log id are in place before anything
        // is logged.
        FilterUtil.initialize(requestContext, httpServletRequest.getRemoteAddr());

        String path = requestContext.getUriInfo().getAbsolutePath().toString();

        // Error messages are translated for the JVM default locale, not the client's.
        Locale locale = Locale.getDefault();

        byte[] requestBytes;
        try {
            // Reads the entity stream to its end and puts the bytes back for the resource method.
            requestBytes = ByteStreams.toByteArray(requestContext.getEntityStream());
            requestContext.setEntityStream(new ByteArrayInputStream(requestBytes));
        } catch (Exception e) {
            invalid(requestContext, ResponseCode.bad_request, "unable to read request", locale);
            return;
        }

        FilterUtil.logRequest(path, requestBytes, httpServletRequest.getRemoteAddr());

        Authentication.ApiRequest apiRequest;
        try {
            apiRequest = Authentication.ApiRequest.parseFrom(requestBytes);
        } catch (IOException e) {
            invalid(requestContext, ResponseCode.bad_request, "Unable to parse the bad api request", locale);
            return;
        }
        try {
            // Validation runs with English as the language; on failure the exception message goes
            // back to the client as additional_info.
            restUtil.validate(apiRequest, Authentication.SupportedLanguage.ENGLISH);

            if (logger.isTraceEnabled()) {
                logger.trace("URL: {}, Encoded API Request: {}",
                        requestContext.getUriInfo().getAbsolutePath().toString(),
                        Base64.getUrlEncoder().encodeToString(apiRequest.toByteArray()));
            }

        } catch (Exception e) {
            logger.debug(e.getMessage() + " invalid: " + apiRequest);
            invalid(requestContext, ResponseCode.bad_request, e.getMessage(), locale);
            return;
        }

        // Reached only when every earlier step passed, so key_type and remote_host are set only
        // for valid requests.
        RestUtil.KeyType keyType = RestUtil.KeyType.lookup(apiRequest.getPublicKeyId());
        requestContext.setProperty("key_type", keyType);

        requestContext.setProperty("remote_host", httpServletRequest.getRemoteHost());
    }

    /**
     * The translated message for the code has its "XXX" placeholder replaced with the code, and
     * putOpt drops additional_info when it is null.
     */
    private void invalid(ContainerRequestContext requestContext, ResponseCode responseCode, String additionalInfo,
            Locale locale) {
        requestContext.abortWith(Response.status(responseCode.getStatus())
                .type(MediaType.APPLICATION_JSON)
                .entity(new JSONObject()
                        .put("error", responseCode.getCode())
                        .put("message",
                                TranslationBean.translate(responseCode.getTranslationKey(), locale)
                                        .replace("XXX", responseCode.getCode()))
                        .putOpt("additional_info", additionalInfo)
                        .put("location", "key_id_rest_filter")
                        .toString())
                .build());
    }
}
