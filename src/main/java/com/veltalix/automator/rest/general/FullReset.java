/*
 * Wipes the automator's configuration when asked. process hands the StatusRequest body to doPost
 * with this class as the message service, and doAction then resets the in-memory configuration,
 * reports the state as NEEDS_CRYPTO_STEP_1 and deletes the stored configuration. The automator ID
 * is put on the response before the reset, so the reply carries the ID as it was before the
 * configuration was cleared. Unexpected exceptions produce a generic error reply that names only
 * the endpoint.
 */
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;

@Service
@RateLimitRest(tag = "full_reset", amount = 4, durationInMinutes = 1, maxTokens = 6)
@Path("/api/rest/full_reset/*")
public class FullReset extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.StatusRequest> {
	private static final Logger logger = LogManager.getLogger(FullReset.class);

	@Inject
	public FullReset() {
		super("/full_reset");
	}

	@Override
	public void process(final HttpServletRequest request, final HttpServletResponse response, final EndpointContext context) throws IOException {
		try {
			doPost(request, response, this, Automator.StatusRequest::parseFrom, false, context);
		}
		catch (Exception ex) {
			String errorMessage = String.format("Unexpected exception in %s", endpoint);
			logger.error("{}: {}", errorMessage, ex.getMessage(), ex);
			context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
			finishApiCall(response, null, context, null, false);
		}
	}

	@Override
	public void doAction(Automator.StatusRequest apiRequest, Automator.AutomatorResponse.Builder apiResponse, boolean forbidKeyType2, EndpointContext context) {
		ConfigurationV3 automatorConfiguration = context.getConfiguration();
		apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());

		// This log line uses the ID from the request, while the final log line uses the ID from
		// the context.
		logger.info("Automator {} received a FULL_RESET request", apiRequest.getAutomatorId());
		// The in-memory configuration is reset first and the stored copy is deleted afterwards.
		// The reported state is set to the first crypto step, so setup has to start over.
		automatorConfiguration.fullReset();
		context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
		ConfigurationManager.deleteStoredConfiguration(automatorConfiguration);
		logger.info("Configuration for {} was reset by Keeper (full_reset).", context.getAutomatorId());
	}
}
