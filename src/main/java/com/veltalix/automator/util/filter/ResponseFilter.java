/*
 * Response filter that records a failed call's status and error code, copies request properties
 * through RequestUtil, and logs the response body to the debug log as URL-safe Base64. Paths in
 * dontLogPaths skip all of this, and paths containing "/rest/breachwatch" skip only the body
 * logging. The four-argument filter lets code outside container injection supply the servlet
 * request and resource info before running the same steps.
 */
package com.veltalix.automator.util.filter;

import com.google.inject.Inject;
import com.veltalix.automator.util.RequestUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Provider
public class ResponseFilter implements ContainerResponseFilter {
    /**
     * Compared against the relative request path, so only an exact "health" path is skipped.
     */
    private static final List<String> dontLogPaths = new ArrayList<>();
    private static final Logger apiResponseLogger = LogManager.getLogger(ResponseFilter.class);

    static {
        dontLogPaths.add("health");
    }

    @Context
    private HttpServletRequest httpServletRequest;
    @Context
    private ResourceInfo resourceInfo;

    @Inject
    public ResponseFilter() {
    }

    /**
     * Lets the servlet request be set when the container does not inject it.
     */
    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Override
    public void filter(@Context ContainerRequestContext requestContext,
            @Context ContainerResponseContext responseContext) throws IOException {
        if (dontLogPaths.contains(requestContext.getUriInfo().getPath())) {
            return;
        }

        // For a non-200 response the entity text is parsed as JSON and its "error" field recorded
        // with the status; a null or non-JSON entity makes this fail, and that is ignored.
        if (responseContext.getStatus() != 200) {
            try {
                JSONObject json = new JSONObject(responseContext.getEntity().toString());
                RequestUtil.setResultCode(requestContext, responseContext.getStatus(), json.optString("error"));

            } catch (Exception e) {
                // skip the error
            }
        }

        // Runs for every response not skipped above, before the debug logging.
        RequestUtil.setRequestProperties(httpServletRequest, requestContext);

        String path = requestContext.getUriInfo().getAbsolutePath().toString();
        if (apiResponseLogger.isDebugEnabled() && !path.contains("/rest/breachwatch")) {
            try {
                // Stays empty for entities that are not byte arrays, so those log an empty body.
                byte[] responseBytes = new byte[0];
                if (responseContext.getEntity() != null && responseContext.getEntity() instanceof byte[]) {
                    responseBytes = (byte[]) responseContext.getEntity();

                    // Same limits as request logging: over MAX_LOG_LENGTH bytes, trace off logs
                    // only the size and trace on logs chunks of that many bytes.
                    if (responseBytes.length > FilterUtil.MAX_LOG_LENGTH) {
                        if (!apiResponseLogger.isTraceEnabled()) {
                            apiResponseLogger.debug("From IP: {}, URL: {}, Encoded API Response: {}",
                                    httpServletRequest.getRemoteAddr(), path,
                                    "Request is too large to log: " + responseBytes.length);
                        } else {
                            for (int i = 0; i < responseBytes.length; i += FilterUtil.MAX_LOG_LENGTH) {
                                apiResponseLogger.debug(
                                        "From IP: {}, URL: {}, starting byte #: {}, Encoded API Response: {}",
                                        httpServletRequest.getRemoteAddr(), path, i,
                                        RequestUtil.encode(responseBytes, i));
                            }
                        }

                    } else {
                        // Within the limit, the whole body is encoded in one entry.
                        apiResponseLogger.debug("From IP: {}, URL: {}, API Response: {}",
                                RequestUtil.getRemoteAddress(requestContext), path,
                                Base64.getUrlEncoder().encodeToString(responseBytes));
                    }
                } else {
                    apiResponseLogger.debug("From IP: {}, URL: {}, API Response: {}",
                            RequestUtil.getRemoteAddress(requestContext), path,
                            Base64.getUrlEncoder().encodeToString(responseBytes));
                }

            } catch (Exception e) {
                // Logging errors are reported and swallowed, so they never change the response.
                apiResponseLogger.error("From IP: {}, URL: {}, unable to log: {}, {}",
                        RequestUtil.getRemoteAddress(requestContext), path, e.getMessage(), e.getClass());
            }
        }
    }

    // sets the servlet request and resource info explicitly, then filters
    public void filter(ContainerRequestContext requestContext, HttpServletRequest httpServletRequest,
            ResourceInfo resourceInfo, ContainerResponseContext responseContext) throws IOException {
        // Overwrites the fields, so later calls on this instance see these values.
        this.httpServletRequest = httpServletRequest;
        this.resourceInfo = resourceInfo;
        filter(requestContext, responseContext);
    }
}
