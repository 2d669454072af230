package com.veltalix.automator.rest.general;

import com.google.inject.Inject;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.rest.EndpointContext;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.filter.RateLimitRest;
import com.veltalix.proto.Automator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

/**
 * Stats about the service.
 **/
@Service
@RateLimitRest(tag = "status", amount = 5, durationInMinutes = 1, maxTokens = 5)
@Path("/api/rest/status/*")
public class Status extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.StatusRequest> {
    private static final Logger logger = LogManager.getLogger(Status.class);

    @Inject
    public Status() {
        super("/status", true);
    }

    /**
     ** Called by Jetty to process the request.
     **
     ** @param request A <code>HttpServletRequest</code> request.
     ** @param response A <code>HttpServletResponse</code> that will be composed and transmitted to the client
     ** when
     ** {@link #finishApiCall(HttpServletResponse response, AutomatorResponse.Builder response,
     ** EndpointContext context, StatusCommit statusCommit, boolean requiresWriteToConfig) finishApiCall}
     ** is invoked.
     ** @param context An {@link EndpointContext endpoint context} object which stores
     ** various information related to the request.
     ** @throws IOException -
     **/
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response, EndpointContext context) throws IOException {
        try {
            // Any parse or handling exception returns a generic error naming the endpoint. Details
            // are logged only.
            doPost(request, response, this, Automator.StatusRequest::parseFrom, false, context);
        } catch (Exception ex) {

            String errorMessage = String.format("Unexpected exception in %s", endpoint);
            logger.error("{}: {}", errorMessage , ex.getMessage(), ex);
            context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
            finishApiCall(response, null, context, null, false);
        }
    }

    /**
     ** Build the status response.
     **
     ** @param apiRequest A protobuf <code>StatusRequest</code> request.
     ** @param apiResponse A protobuf <code>AutomatorResponse</code> that will be composed and transmitted
     ** to the client when
     ** {@link #finishApiCall(HttpServletResponse response, AutomatorResponse.Builder response,
     ** EndpointContext context, StatusCommit statusCommit, boolean requiresWriteToConfig) finishApiCall}
     ** is invoked.
     ** @param forbidKeyType2  If <code>true</code>, don't issue a key type 2 request.
     ** @param context An {@link EndpointContext endpoint context} object which stores
     ** various information related to the request.
     **/
    @Override
    public void doAction(Automator.StatusRequest apiRequest, Automator.AutomatorResponse.Builder apiResponse,
                         boolean forbidKeyType2, EndpointContext context) {

        // This endpoint only reads the configuration and never modifies it.
        ConfigurationV3 automatorConfiguration = context.getConfiguration();

        apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());

        // The context state comes from the stored configuration, not from the request.
        context.setAutomatorState(automatorConfiguration.getConfigurationState());
        logger.info("Automator {} received a STATUS request; internal state={}", automatorConfiguration.getAutomatorId(), automatorConfiguration.getConfigurationState());

        // The status is built field by field here instead of through getStatusResponse, so only
        // these counters and timestamps are returned. The counters are the ones /initialize resets
        // to zero.
        Automator.StatusResponse statusResponse = Automator.StatusResponse.newBuilder()
                .setEnabledTimestamp(automatorConfiguration.getEnabledTimestamp())
                .setInitialized(automatorConfiguration.isInitialized())
                .setInitializedTimestamp(automatorConfiguration.getInitializedTimestamp())
                .setNumberOfDevicesApproved(automatorConfiguration.getNumberOfDevicesApproved())
                .setNumberOfDevicesDenied(automatorConfiguration.getNumberOfDevicesDenied())
                .setNumberOfErrors(automatorConfiguration.getNumberOfErrors())
                .setSslCertificateExpiration(automatorConfiguration.getSslCertificateExpiration())
                .setUpdatedTimestamp(automatorConfiguration.getUpdatedTimestamp())
                .build();

        // Any status set earlier on the builder is replaced.
        apiResponse.setStatus(statusResponse);
    }
}
