/*
 * Mutable record of one request, passed between AutomatorEndpoint's doPost, the service action and
 * finishApiCall. It holds the signed automator id and its tenant configuration, the state and
 * error to report, the reply locale and an optional HTTP status override; service creates a new
 * one for each non-GET request.
 */
package com.veltalix.automator.rest;

import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.proto.Automator;

import java.util.Locale;

public class EndpointContext {
    /**
     * Stays 0 until doPost decodes a positive automator id.
     */
    private long automatorId;
    private ConfigurationV3 configuration;
    /**
     * Left at UNKNOWN_STATE, finishApiCall keeps the service's response as built.
     */
    private Automator.AutomatorState automatorState = Automator.AutomatorState.UNKNOWN_STATE;
    private Locale locale = Locale.ENGLISH;
    private Automator.ErrorResponse errorResponse;
    /**
     * Null means no override; 401 makes doPost send a bare status with no body.
     */
    private Integer httpStatus;

    public long getAutomatorId() {
        return automatorId;
    }

    public void setAutomatorId(long automatorId) {
        this.automatorId = automatorId;
    }

    public ConfigurationV3 getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationV3 configuration) {
        this.configuration = configuration;
    }

    public Automator.AutomatorState getAutomatorState() {
        return automatorState;
    }

    public void setAutomatorState(Automator.AutomatorState automatorState) {
        this.automatorState = automatorState;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Automator.ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(Automator.ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public Integer getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(Integer httpStatus) {
        this.httpStatus = httpStatus;
    }
}
