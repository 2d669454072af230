/*
 * Request-scoped bean that hands out the client address of the current HTTP request, read from the
 * servlet request Guice injects for that request.
 */
package com.veltalix.automator.util.network;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

@RequestScoped
public class RequestDetails {
    @Inject private HttpServletRequest request;

    public String getRemoteAddress() {
        return request.getRemoteAddr();
    }
}
