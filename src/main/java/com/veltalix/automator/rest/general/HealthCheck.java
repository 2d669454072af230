/*
 * Answers GET /health with status 200, a plain-text body "OK" and the HSTS header. Any deeper path
 * gets a 404, and the reply is written only when filter returns false.
 */
package com.veltalix.automator.rest.general;

import com.google.inject.Inject;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.util.filter.RateLimitRest;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

@Service
@RateLimitRest(tag = "health", amount = 60, durationInMinutes = 1, maxTokens = 60)
@Path("/health/*")
@Priority(2000)
public class HealthCheck extends AutomatorEndpoint {
	private static final Logger logger = LogManager.getLogger(HealthCheck.class);

	@Inject
	public HealthCheck() {
		super("/health");
	}

	@Override
	@GET
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// "/health" splits into ["", "health"], which has length 2 and is answered. "/health/x"
		// has length 3 and gets a 404.
		if (request.getRequestURI().split("/").length > 2) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if( !filter(request, response)) {
			setHealthResponse(response);
		}
	}

	/**
	 * The status and headers are set before the body is written through the response writer.
	 */
	private void setHealthResponse(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader(HSTS_HEADER, HSTS_HEADER_VALUE);
		response.setContentType("text/plain");
		response.getWriter().write("OK");
	}
}
