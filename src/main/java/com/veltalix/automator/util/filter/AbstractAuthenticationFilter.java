/*
 * Shared base for JAX-RS request filters that authenticate by bearer token: subclasses pull the
 * token from an Authorization header value and, on failure, abort the request with a JSON
 * unauthorized error.
 */
package com.veltalix.automator.util.filter;

import com.veltalix.automator.util.exception.ResponseCode;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class AbstractAuthenticationFilter implements ContainerRequestFilter {
    protected String getBearerToken(String authorizationHeader) {
        if (StringUtils.isBlank(authorizationHeader)) {
            return null;
        }
        // Runs of whitespace are collapsed so "Bearer   abc" splits into exactly two parts; a
        // value with extra words such as "Bearer a b" yields three parts and gives null.
        String[] authorizationParts = authorizationHeader.trim().replaceAll("\\s\\s+", " ").split(" ");
        if (authorizationParts.length == 2 && authorizationParts[0].equalsIgnoreCase("Bearer")) {
            return authorizationParts[1];
        } else {
            return null;
        }
    }

    /**
     * Aborts with general_unauthorized and prefixes the message, so "token" is reported as
     * "invalid token".
     */
    protected void invalid(ContainerRequestContext requestContext, String message) {
        ResponseCode responseCode = ResponseCode.general_unauthorized;
        requestContext.abortWith(Response.status(responseCode.getStatus())
                .type(MediaType.APPLICATION_JSON)
                .entity(new JSONObject()
                        .put("error", responseCode.getCode())
                        .put("message", "invalid " + message)
                        .put("location", "authentication_filter")
                        .toString())

                .build());
    }
}
