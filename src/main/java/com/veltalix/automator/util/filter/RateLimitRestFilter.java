/*
 * Applies the RateLimitRest token buckets to HTTP calls: callers pass the class whose annotation
 * defines the limit and an automator id, and commonFilter consumes one token or writes a JSON
 * too_many_requests error. The return value tells the caller whether the response was already
 * sent, true meaning stop. The servlet doFilter path uses automator id 0 and logs a warning each
 * time it runs.
 */
package com.veltalix.automator.util.filter;

import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.util.exception.ResponseCode;

import io.github.bucket4j.Bucket;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RateLimitRestFilter implements Filter {
    private static final Logger logger = LogManager.getLogger(RateLimitRestFilter.class);
    @Context
    protected ResourceInfo resourceInfo;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        logger.warn("RateLimitRest filter called automatically.  Should not happen");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String restApi = httpRequest.getPathInfo();
        // The chain continues only when the request was not rate limited.
        if (!commonFilter(httpRequest, httpResponse, resourceInfo.getResourceClass(), restApi, 0)) {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Public entry that lets other code apply the limit with its own class and automator id.
     */
    public static boolean staticFilter(HttpServletRequest request, HttpServletResponse response,
            Class<?> filteredClass, String apiName,
            long automatorId) throws IOException {
        return commonFilter(request, response, filteredClass, apiName, automatorId);
    }

    protected static boolean commonFilter(HttpServletRequest request, HttpServletResponse response,
            Class<?> filteredClass, String apiName,
            long automatorId) throws IOException {
        logger.debug("RateLimitRest filter called for {} {} {}", filteredClass.getSimpleName(), apiName, automatorId);
        // Test mode, or a master configuration with rate limits disabled, lets every call through.
        if (ConfigurationManager.isInTestMode() || !ConfigurationManager.getMasterConfiguration().isEnableRateLimits()) {
            logger.debug("Rate Limiting is off");
            return false;
        }

        Optional<Bucket> rateLimitBucket = RateLimitManager.getBucket(filteredClass, automatorId);
        if (rateLimitBucket.isEmpty()) {
            return false; // no annotation found
        }

        // Automator id 0 is logged with no suffix; 42 shows as "_42" here and "/42" in the limited
        // message.
        logger.debug("Checking rate limiter for {}{}", apiName, automatorId == 0 ? "" : "_" + automatorId);
        // Takes one token; an empty bucket rejects the call.
        if (!rateLimitBucket.get().tryConsume(1)) {
            logger.info("Call to {}{} has been rate limited", apiName, automatorId == 0 ? "" : "/" + automatorId);
            ResponseCode responseCode = ResponseCode.too_many_requests;

            // Content type is set before sendError, which commits the response, so callers must
            // not write to it after a true result.
            response.setContentType(MediaType.APPLICATION_JSON);
            response.sendError(ResponseCode.too_many_requests.getStatus().getStatusCode(), new JSONObject()
                    .put("error", responseCode.getCode())
                    .put("message", "rate limited")
                    .put("location", "rate_limit_filter")
                    .toString());
            return true;
        } else {
            return false;
        }
    }
}
