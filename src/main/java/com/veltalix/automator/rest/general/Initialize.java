package com.veltalix.automator.rest.general;

import com.google.inject.Inject;
import com.veltalix.automator.config.ConfigurationManager;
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
import java.security.cert.CertificateException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

/**
 ** First endpoint that the client will call.  If the
 ** automator has not been initialized, the client will provide some
 ** metadata in order to configure the automator.  After the automator
 ** is initialized, the client will follow up by calling
 ** /setup_crypto to establish a trust relationship.
 **/
@Service
@RateLimitRest(tag= "initialize", amount = 4, durationInMinutes = 1, maxTokens = 6)
@Path("/api/rest/initialize/*")
public class Initialize extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.InitializeRequest> {
    private static final Logger logger = LogManager.getLogger(Initialize.class);

    @Inject
    public Initialize() {
        super("/initialize");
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
            // Any exception thrown while parsing or handling the request ends up here. The client
            // only gets a generic message naming the endpoint, and the details go to the log.
            doPost(request, response, this, Automator.InitializeRequest::parseFrom, true, context);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception in %s", endpoint);
            logger.error("{}: {}", errorMessage, ex.getMessage(), ex);
            context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
            finishApiCall(response, null, context, null, false);
        }
    }

    /**
     ** Initialize the configuration.
     **
     ** @param apiRequest A protobuf <code>InitializeRequest</code> request.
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
    public void doAction(Automator.InitializeRequest apiRequest, Automator.AutomatorResponse.Builder apiResponse,
                         boolean forbidKeyType2, EndpointContext context) {
        ConfigurationV3 automatorConfiguration = context.getConfiguration();

        apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());

        logger.info("Automator {} received an INITIALIZE request", apiRequest.getAutomatorId());

        // Every /initialize call re-enables the automator and zeroes its counters, whatever state
        // it was in. The id is taken from the context, not from the request.
        automatorConfiguration
                .setEnabled(true) // always enable the automator on an /initialize call
                .setNumberOfDevicesApproved(0)
                .setNumberOfDevicesDenied(0)
                .setNumberOfErrors(0)
                .setAutomatorId(context.getAutomatorId());

        // The state is read after the reset, so the restore check below sees the current
        // configuration.
        context.setAutomatorState(automatorConfiguration.getConfigurationState());

        // A previous configuration is restored only when one is sent and the automator is neither
        // NEEDS_INITIALIZATION nor RUNNING. A running automator keeps its current configuration.
        if (!(apiRequest.getConfig().isEmpty())
                && !context.getAutomatorState().equals(Automator.AutomatorState.NEEDS_INITIALIZATION)
                && !context.getAutomatorState().equals(Automator.AutomatorState.RUNNING)) {
            try {
                logger.info("Installing previous configuration");
                Optional<ConfigurationV3> newConfiguration = ConfigurationManager
                        .restoreConfigurationV3(apiRequest.getConfig().toByteArray());

                if (newConfiguration.isPresent()) {
                    automatorConfiguration = newConfiguration.get();
                    // The restored configuration replaces the object reset above, so its counters
                    // and enabled flag are not zeroed here. Only its id is forced to the context's
                    // id.
                    automatorConfiguration.setAutomatorId(context.getAutomatorId());

                    //move the new configuration into the context and store it
                    context.setConfiguration(automatorConfiguration);

                    ConfigurationManager.updateConfiguration(context.getAutomatorId(), automatorConfiguration);
                    AutomatorServer.serverInstance.periodicStatusLogging();

                    //the status log will display the new state
                }

            } catch (Exception ex) {
                // A configuration that fails to restore is only logged, and processing continues
                // with the existing configuration. Only its size is logged, not its content.
                logger.error("Received a configuration from Keeper but it doesn't parse.  Configuration sent was {} bytes", apiRequest.getConfig().size(), ex);
            }
        }

        // Empty metadata leaves the existing metadata as it is. New metadata always clears the
        // stored signing certificate, so a certificate tied to the old metadata is not kept.
        if (!apiRequest.getIdpMetadata().isEmpty()) {
            logger.debug("Updating IdP metadata");
            automatorConfiguration.setIdpMetadata(apiRequest.getIdpMetadata());
            try {
                // Reset the IdP signing certificate along with the new metadata.
                automatorConfiguration.setIdpSigningCertificate((byte[]) null);
            } catch (CertificateException ex) {
                logger.error("Unexpected exception when Initializing Automator", ex); // very improbable with null value
            }
        }

        // Empty mapping fields mean "keep current", so none of these mappings can be cleared
        // through this call.
        if (!apiRequest.getEmailMapping().isEmpty()
                && !automatorConfiguration.getSamlEmailMapping().equals(apiRequest.getEmailMapping())) {
            logger.debug("Updating Email mapping");
            automatorConfiguration.setSamlEmailMapping(apiRequest.getEmailMapping());
        }

        if (!apiRequest.getFirstnameMapping().isEmpty()
                && !automatorConfiguration.getSamlFirstnameMapping().equals(apiRequest.getFirstnameMapping())) {
            logger.debug("Updating firstName mapping");
            automatorConfiguration.setSamlFirstnameMapping(apiRequest.getFirstnameMapping());
        }

        if (!apiRequest.getLastnameMapping().isEmpty()
                && !automatorConfiguration.getSamlLastnameMapping().equals(apiRequest.getLastnameMapping())) {
            logger.debug("Updating lastName mapping");
            automatorConfiguration.setSamlLastnameMapping(apiRequest.getLastnameMapping());
        }

        if (!apiRequest.getSsoEntityId().isEmpty()
                && !automatorConfiguration.getSsoEntityId().equals(apiRequest.getSsoEntityId())) {
            logger.debug("Updating SSO entity ID");
            automatorConfiguration.setSsoEntityId(apiRequest.getSsoEntityId());
        }

        // Unlike the fields above, the persist flag is always copied, including a false value.
        automatorConfiguration.setPersistState(apiRequest.getPersistState());


        // A single clock reading is used so the initialized and updated timestamps are equal.
        long now = System.currentTimeMillis();
        automatorConfiguration.setInitializedTimestamp(now)
                .setInitialized(true)
                .setUpdatedTimestamp(now);

        // The state is read again after all changes, so the response reflects the new
        // configuration.
        context.setAutomatorState(automatorConfiguration.getConfigurationState());

        if (!automatorConfiguration.isCryptoSetup()) {
            logger.info("Initialized.  Replying with NEEDS_CRYPTO");
        } else {
            logger.info("Initialized.  Automator {} is ready to work.", context.getAutomatorId());
        }

        // Any response set earlier is cleared, so only the status below is sent.
        apiResponse.clearResponse();
        apiResponse.setStatus(automatorConfiguration.getStatusResponse(true, false).build());
    }
}
