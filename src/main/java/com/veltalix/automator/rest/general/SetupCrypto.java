package com.veltalix.automator.rest.general;

import com.google.inject.Inject;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.rest.EndpointContext;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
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
 ** Second endpoint that the client will call (setup_1).  After the
 ** automator is initialized, the client will generate a new encryption key and
 ** call the /setup_crypto endpoint.  This will then call it again (setup_2)
 ** with an encrypted private key and the initial configuration of the skills the
 ** server will handle.
 **/
@Service
@RateLimitRest(tag= "setup_crypto", amount = 4, durationInMinutes = 1, maxTokens = 6)
@Path("/api/rest/setup_crypto/*")
public class SetupCrypto extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.SetupRequest> {
    private static final Logger logger = LogManager.getLogger(SetupCrypto.class);

    @Inject
    public SetupCrypto() {
        super("/setup_crypto", true);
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
            // Any exception, including a failed key decryption in doAction, ends here with a
            // generic error. Fields already set on the configuration before the failure stay set.
            doPost(request, response, this, Automator.SetupRequest::parseFrom, true, context);
        } catch (Exception ex) {

            String errorMessage = String.format("Unexpected exception in %s", endpoint);
            logger.error("{}: {}", errorMessage , ex.getMessage(), ex);
            context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
            finishApiCall(response, null, context, null, false);
        }
    }

    /**
     ** Setup encryption and set skills.
     **
     ** @param apiRequest A protobuf <code> SetupRequest</code> request.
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
    public void doAction(Automator.SetupRequest apiRequest, Automator.AutomatorResponse.Builder apiResponse,
                         boolean forbidKeyType2, EndpointContext context) {

        ConfigurationV3 automatorConfiguration = context.getConfiguration();
        // The context starts from the stored state, so the checks below compare against the
        // configuration rather than the client's claim.
        context.setAutomatorState(automatorConfiguration.getConfigurationState());

        apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());

        logger.info("Automator {} received a SETUP_CRYPTO request", apiRequest.getAutomatorId());

        // True for either crypto step. It is used only to reject setup on a running automator.
        final boolean setupRequest = apiRequest.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1) ||
                apiRequest.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_2);

        // Both crypto steps are refused on a running automator with 409, and no skills or keys are
        // changed.
        if (setupRequest && automatorConfiguration.getConfigurationState().equals(Automator.AutomatorState.RUNNING)) {
            // A running automator cannot be set up again without a full reset.
            logger.warn("setup_crypto {} rejected: server is RUNNING (automator={})",
                    apiRequest.getAutomatorState(), apiRequest.getAutomatorId());
            context.setAutomatorState(Automator.AutomatorState.RUNNING);
            context.setErrorResponse(Automator.ErrorResponse.newBuilder()
                    .setMessage("re_setup_requires_full_reset").build());
            context.setHttpStatus(HttpServletResponse.SC_CONFLICT);
        } else if (apiRequest.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1)) {
            // client is ready to set crypto step 1 - ask for the client's keys
            automatorConfiguration.setSkillsFrom(apiRequest.getAutomatorSkillsList());
            // Step 1 only records skills and asks for step 2. Step 2 replaces these skills only if
            // it sends a non-empty list.
            context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_2);
            // apiResponse.getStatus will be composed to communicate the new state
        } else if (apiRequest.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_2)) {

            // The EC key is required in step 2. Without it nothing is decrypted and the client is
            // sent back to step 1.
            if (apiRequest.getEncryptedEnterprisePrivateEccKey().isEmpty()) {
                context.setErrorResponse(Automator.ErrorResponse.newBuilder().
                        setMessage("NEEDS_CRYPTO_STEP_2 requires the encryptedEnterprisePrivateEccKey").build());

                context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
                // failure - go back from scratch
            } else {
                // decrypt the keys sent by the client
                automatorConfiguration.setEcEnterprisePrivateKeyBytes(ECEncryptionUtilFIPS.decryptWithPrivateKey(
                        apiRequest.getEncryptedEnterprisePrivateEccKey().toByteArray(),
                        automatorConfiguration.getPrivateEncryptionKey()));
                logger.info("Received enterprise key 1 for automator {}", apiRequest.getAutomatorId());

                // The RSA and tree keys are optional. When absent, any value already stored is
                // kept. Each key is decrypted with the automator's own private encryption key.
                if (!apiRequest.getEncryptedEnterprisePrivateRsaKey().isEmpty()) {
                    automatorConfiguration.setRsaEnterprisePrivateKeyBytes(ECEncryptionUtilFIPS.decryptWithPrivateKey
                            (apiRequest.getEncryptedEnterprisePrivateRsaKey().toByteArray(),
                                    automatorConfiguration.getPrivateEncryptionKey()));
                    logger.info("Received enterprise key 2 for automator {}", apiRequest.getAutomatorId());
                }

                if (!apiRequest.getEncryptedTreeKey().isEmpty()) {
                    automatorConfiguration.setTreeKeyBytes(ECEncryptionUtilFIPS.decryptWithPrivateKey(
                            apiRequest.getEncryptedTreeKey().toByteArray(),
                            automatorConfiguration.getPrivateEncryptionKey()));
                    logger.info("Received tree key for automator {}", automatorConfiguration.getAutomatorId());
                }

                if (!apiRequest.getAutomatorSkillsList().isEmpty()) {
                    automatorConfiguration.setSkillsFrom(apiRequest.getAutomatorSkillsList());
                }

                // A successful step 2 leads to NEEDS_INITIALIZATION, not RUNNING.
                context.setAutomatorState(Automator.AutomatorState.NEEDS_INITIALIZATION);

                automatorConfiguration.setUpdatedTimestamp(System.currentTimeMillis());
                AutomatorServer.serverInstance.periodicStatusLogging();
            }
        } else {
            // An unexpected state is echoed back unchanged together with an error, and the
            // configuration is left untouched.
            context.setAutomatorState(apiRequest.getAutomatorState());

            String msg = "Client called automator " + apiRequest.getAutomatorId()
                    + " /setup_crypto with invalid state " + apiRequest.getAutomatorState();
            logger.info(msg);
            context.setErrorResponse(Automator.ErrorResponse.newBuilder().
                    setMessage(msg).build());
            // apiResponse.getStatus will be composed to communicate the error
        }

        // The not-initialized part of the status is requested only while a crypto step is still
        // pending. Otherwise the other part is requested instead.
        final boolean notInitialized = context.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1) ||
                context.getAutomatorState().equals(Automator.AutomatorState.NEEDS_CRYPTO_STEP_2);
        apiResponse.setStatus(automatorConfiguration.getStatusResponse(notInitialized, !notInitialized));

        // This only logs. The response is sent whether or not that part is present.
        if (!apiResponse.getStatus().hasNotInitializedResponse()) {
            logger.debug("Public EC key 2 was not sent in the response");
        }
    }
}
