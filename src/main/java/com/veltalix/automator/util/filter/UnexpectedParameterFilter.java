/*
 * Rejects requests carrying query parameters that the matched resource method does not declare
 * with @QueryParam, aborting with a bad_request JSON error that names the parameter.
 */
package com.veltalix.automator.util.filter;

import com.veltalix.automator.util.exception.ResponseCode;

import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

@Provider
public class UnexpectedParameterFilter implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        Set<String> validParams = new HashSet<>();
        Method method = resourceInfo.getResourceMethod();
        // Names come from every parameter's annotations; a method with no @QueryParam parameters
        // accepts no query parameters at all.
        for (Annotation[] annotations : method.getParameterAnnotations()) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof QueryParam) {
                    validParams.add(((QueryParam) annotation).value());
                }
            }
        }

        // Parameter names are taken in decoded form, so an encoded name is compared after
        // decoding.
        MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();
        // Matching is case-sensitive: for a method declaring "id", "?id=1&x=2" is rejected with
        // "unexpected parameter: x", and "?ID=1" is rejected as well.
        for (String param : queryParameters.keySet()) {
            if (!validParams.contains(param)) {

                ResponseCode responseCode = ResponseCode.bad_request;
                requestContext.abortWith(Response.status(responseCode.getStatus())
                        .type(MediaType.APPLICATION_JSON)
                        .entity(new JSONObject()
                                .put("error", responseCode.getCode())
                                .put("message", "unexpected parameter: " + param)
                                .put("location", "parameter_filter")
                                .toString())
                        .build());
            }
        }

    }
}
