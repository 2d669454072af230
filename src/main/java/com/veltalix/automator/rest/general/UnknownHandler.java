package com.veltalix.automator.rest.general;

import com.google.inject.Inject;
import com.veltalix.automator.rest.AutomatorEndpoint;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

/**
 ** UnknownHandler is the API served when no other API matches.  This
 ** will join a servlet map after all other servlet maps in the
 ** <code>@Service</code> mapping, so this will not hijack any other
 ** API call.
 **/
@Service
@Path("/api/rest/*")
@Priority(5000)
public class UnknownHandler extends AutomatorEndpoint {
    private static final Logger logger = LogManager.getLogger(UnknownHandler.class);

    @Inject
    public UnknownHandler() {
        super("/unknown");
    }

    /**
     * Only GET is annotated. The handler replies 404 no matter which method was used.
     */
    @GET
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("Automator received a {} {} request from {}", request.getMethod(), endpoint, request.getRemoteAddr());
        // The requested URI is returned as the 404 message, and nothing about the path is
        // processed.
        response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
    }
}
