/*
 * Decides whether a device may be approved for a user and builds the reply. process hands the
 * request body to doPost with this class as the message service, and doAction fills the response.
 * doAction checks the configuration in a fixed order: crypto setup, initialization, enabled, then
 * the device-approval skill, then the email domain filter. Only after all of these does it call
 * approveDevice, which checks the IP filter and validates the SSO SAML message, using a shared
 * cache keyed by a hash of the message. getApproveDeviceResponse then builds the reply, and for an
 * approval it re-encrypts the user's data key to the device public key. The configuration's
 * approved and denied counters are updated along the way.
 */
package com.veltalix.automator.rest.deviceapproval;

import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.AutomatorEndpoint;
import com.veltalix.automator.rest.EndpointContext;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.TimeUtil;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.exception.SAMLException;
import com.veltalix.automator.util.filter.EmailDomainFilter;
import com.veltalix.automator.util.filter.IpAddressFilter;
import com.veltalix.automator.util.filter.RateLimitRest;
import com.veltalix.automator.util.saml.Saml2MessageConstants;
import com.veltalix.proto.Automator;
import com.veltalix.proto.Enterprise;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.xml.bind.ValidationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;
import org.keycloak.common.VerificationException;
import org.keycloak.saml.processing.core.saml.v2.common.SAMLDocumentHolder;

@Service
@RateLimitRest(tag = "approve_device", amount = 100, durationInMinutes = 1, maxTokens = 200)
@Path("/api/rest/approve_device/*")
public class ApproveDevice extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.ApproveDeviceRequest> {
	private static final Logger logger = LogManager.getLogger(ApproveDevice.class);
	private final EmailDomainFilter emailDomainFilter = AutomatorServer.injector.getInstance(EmailDomainFilter.class);
	private final IpAddressFilter ipAddressFilter = AutomatorServer.injector.getInstance(IpAddressFilter.class);

	@Inject
	public ApproveDevice() {
		super("/approve_device");
	}

	@Override
	public void process(final HttpServletRequest request, final HttpServletResponse response, final EndpointContext context) throws IOException {
		try {
			doPost(request, response, this, Automator.ApproveDeviceRequest::parseFrom, false, context);
		}
		catch(Exception ex) {
			String errorMessage = String.format("Unexpected exception in %s", endpoint);
			logger.error("{}: {}", errorMessage, ex.getMessage(), ex);
			context.setErrorResponse(Automator.ErrorResponse.newBuilder().setMessage(errorMessage).build());
			finishApiCall(response, null, context, null, false);
		}
	}

	@Override
	public void doAction(Automator.ApproveDeviceRequest apiRequest, Automator.AutomatorResponse.Builder apiResponse, boolean forbidKeyType2, EndpointContext context) {
		ConfigurationV3 automatorConfiguration = context.getConfiguration();
		// The reply state starts as the configuration's stored state and is replaced below only
		// for the crypto-setup and initialization cases.
		context.setAutomatorState(automatorConfiguration.getConfigurationState());
		apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());
		Enterprise.EncryptedKeyType encryptedDataKeyType = Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_PUBLIC_KEY_ECC;

		logger.info("Automator {} received an APPROVE_DEVICE request for {}", automatorConfiguration.getAutomatorId(), apiRequest.getEmail());
		// This check only logs; which branch runs below depends on the configuration flags, not on
		// this state.
		if(!context.getAutomatorState().equals(Automator.AutomatorState.RUNNING)) {
			logger.info("*** STATE is {}, device will not be approved", automatorConfiguration.getConfigurationState());
		}
		// The first two branches only change the reported state and leave the approve-device part
		// of the response unset, which tells the caller that setup must come first.
		if (!automatorConfiguration.isCryptoSetup()) {
			logger.info("Contacted by Keeper.  Replying with NEEDS_CRYPTO");
			context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
		} else if (!automatorConfiguration.isInitialized()) {
			logger.info("Contacted by Keeper.  Replying with NEEDS_INITIALIZATION");
			context.setAutomatorState(Automator.AutomatorState.NEEDS_INITIALIZATION);
		} else if( !automatorConfiguration.isEnabled() ) {
			// A disabled automator counts as a denial, and its message carries the enabled
			// timestamp formatted as an ISO string.
			automatorConfiguration.incrementNumberOfDevicesDenied();
			apiResponse.setApproveDevice(getApproveDeviceResponse(null, null, Enterprise.EncryptedKeyType.KT_NO_KEY, automatorConfiguration, false, 
				"NOT APPROVED - Automator is not enabled since " + TimeUtil.toISO8660String(automatorConfiguration.getEnabledTimestamp())));
			logger.info("Can not approve device: automator is disabled");
		} else if (!automatorConfiguration.hasSkill(Automator.SkillType.DEVICE_APPROVAL)) {
			automatorConfiguration.incrementNumberOfDevicesDenied();
			 apiResponse.setApproveDevice(getApproveDeviceResponse(null, null, Enterprise.EncryptedKeyType.KT_NO_KEY, automatorConfiguration, false,
			 		"DEVICE NOT APPROVED - Automator is not configured for device approval"));
			logger.error("Can not approve device: automator is not configured for device approval");
		} else {
			// Enabled is set before the domain check, so a reply rejected by the domain filter
			// still reports the automator as enabled.
			apiResponse.setEnabled(true);
			// The domain filter is checked against the master configuration, not the per-automator
			// configuration held in the context.
			if (!emailDomainFilter.allow(apiRequest.getEmail(), endpoint, ConfigurationManager.getMasterConfiguration())) {
				automatorConfiguration.incrementNumberOfDevicesDenied();
				logger.info("Can not approve device for {}: email domain is not allowed", apiRequest.getEmail());
				// Because approved is false, getApproveDeviceResponse returns before it looks at
				// the device public key passed here.
				apiResponse.setApproveDevice(
						getApproveDeviceResponse(apiRequest.getDevicePublicKey(), null, Enterprise.EncryptedKeyType.KT_NO_KEY, automatorConfiguration,
								false, "Can not approve device: email domain is not allowed"));
				return;
			}
			boolean approved = false;
			// SAML, validation and verification exceptions are turned into a denial here. Other
			// runtime exceptions propagate to process and produce the generic error reply.
			try {
				approved = approveDevice(apiRequest, automatorConfiguration, context.getLocale());
			}
			catch(SAMLException | ValidationException | VerificationException ex) {
				logger.error("Unexpected error during device approval: {}", ex.getMessage(), ex);
			}
			if( approved ) {
				automatorConfiguration.incrementNumberOfDevicesApproved();
			}
			else {
				automatorConfiguration.incrementNumberOfDevicesDenied();
			}
			logger.info("Device approved? {}", approved);
			// The key type is fixed to KT_ENCRYPTED_BY_PUBLIC_KEY_ECC, so the user's data key is
			// decrypted as an ECC-encrypted key when the device is approved.
			apiResponse.setApproveDevice(getApproveDeviceResponse(apiRequest.getDevicePublicKey(), apiRequest.getUserEncryptedDataKey(),
					encryptedDataKeyType, automatorConfiguration, approved, null));
		}
	}

	/**
	 * Returns true only when the message and email are present, the skill is configured, the IP
	 * filter allows the user, the SAML message validates for this email, and the SAML attributes
	 * do not require device approval. A JWT protocol or an invalid SAML response ends in an
	 * exception instead of false.
	 */
	public boolean approveDevice(Automator.ApproveDeviceRequest apiRequest, ConfigurationV3 configuration, Locale locale)
			throws SAMLException, ValidationException, VerificationException {
		String authMessage = apiRequest.getAuthMessage();
		Automator.SsoAuthenticationProtocolType authProtocol = apiRequest.getSsoAuthenticationProtocolType();
		String email = apiRequest.getEmail();

		// A blank auth message or email returns false without logging, and doAction then counts it
		// as a denial.
		if (StringUtils.isBlank(authMessage) || StringUtils.isBlank(email)) {
			return false;
		}

		if (!configuration.hasSkill(Automator.SkillType.DEVICE_APPROVAL)) {
			configuration.incrementNumberOfDevicesDenied();
			logger.error("Can not approve device: automator is not configured for device approval");
			return false;
		}

		// toLowerCase with no argument uses the JVM default locale. The lowercased email is what
		// the IP filter and the SAML endpoint validation see.
		email = email.toLowerCase();
		String ipAddress = apiRequest.getIpAddress();
		logger.debug("User IP address={}", ipAddress);

		// check whether the user's IP address is allowed to use this automator instance
		if (!ipAddressFilter.allow(email, ipAddress, endpoint, ConfigurationManager.getMasterConfiguration())) {
			logger.info("Device not approved due to IP address filtering, IP address={}", ipAddress);
			return false;
		}

		// Only JWT is rejected explicitly; every other protocol value is handled as a SAML
		// response below.
		if (authProtocol.equals(Automator.SsoAuthenticationProtocolType.JWT)) {
			throw new ValidationException("JWT authorization is not accepted");
		}
		// The cache key is the URL-safe Base64 of the SHA-256 of the raw message. The 32-byte hash
		// gives 44 characters, including one padding '=', and an identical message reuses the
		// attributes validated earlier instead of being parsed again.
		String samlHash = Base64.getUrlEncoder().encodeToString(EncryptionUtil.getSHA256Hash(authMessage));
		Optional<Map<String, String>> optSamlAttributes = AutomatorServer.checkForExistingSamlAuth(samlHash);
		if (optSamlAttributes.isEmpty()) {
			// On a cache miss the message is parsed as UTF-8 bytes and validated against the
			// configured SSO entity ID, with the expected destination URL derived from that same
			// ID.
			SAMLDocumentHolder samlResponse = saml2Util.parseSamlResponse(authMessage.getBytes(StandardCharsets.UTF_8), false, locale);
			optSamlAttributes = Optional.of(saml2Util.getSamlAttributesAndValidateSamlResponse(samlResponse, configuration.getSsoEntityId(),
					convertToDestinationUrl(configuration.getSsoEntityId()), configuration, false));
			// Attributes are cached only after validation succeeds, because a failure throws
			// before this line is reached.
			optSamlAttributes.ifPresent(attributes -> AutomatorServer.addToSamlCache(samlHash, attributes));
		}
		if (optSamlAttributes.isEmpty()) {
			throw new ValidationException("SAML response is invalid");
		}

		Map<String, String> samlAttributes = optSamlAttributes.get();
		// Endpoint validation runs on both cache hits and fresh validations, comparing the
		// attributes with the request email through the configured email attribute name.
		saml2Util.endpointLevelValidation(samlAttributes, email, configuration.getEmailAttribute());
		// A missing attribute defaults to "false", which means approved. A value of "TRUE" or
		// "true" means not approved, and any other value, such as "yes", still approves.
		return !"true".equalsIgnoreCase(samlAttributes.getOrDefault(Saml2MessageConstants.DEVICE_APPROVAL_REQUIRED, "false"));
	}

	/**
	 * On a denial the reply carries only the flag and an optional message. On an approval the flag
	 * stays true even if the key handling fails; the failure is reported only in the message.
	 */
	public Automator.ApproveDeviceResponse.Builder getApproveDeviceResponse(ByteString eccDevicePublicKey, ByteString encryptedUserDataKey, Enterprise.EncryptedKeyType encryptedDataKeyType, ConfigurationV3 configuration, boolean isApproved, String errorMessage) {
		Automator.ApproveDeviceResponse.Builder apiResponse = Automator.ApproveDeviceResponse.newBuilder().setApproved(isApproved);
		// An empty or null message is left unset for denials, and the key arguments are ignored.
		if (!isApproved) {
			if (!StringUtils.isEmpty(errorMessage)) {
				apiResponse.setMessage(errorMessage);
			}
			return apiResponse;
		}
		try {
			// A missing key on an approval throws here. The catch below turns that into a message
			// while the reply stays approved.
			if (eccDevicePublicKey == null || eccDevicePublicKey.isEmpty()) {
				throw new IllegalArgumentException("Device public key was not supplied");
			}
			ECPublicKey devicePublicKey = null;
			// Decoding failures are logged only at debug level and then surface as the null check
			// below.
			try {
				devicePublicKey = EncryptionUtil.loadPublicKeyFromRawBytes(eccDevicePublicKey.toByteArray());
			}
			catch(Exception keyEx)	 {
				logger.debug("Error decoding device public key: {}", keyEx.getMessage(), keyEx);
			}

			if (devicePublicKey == null) {
				throw new IllegalArgumentException("Unable to create EC public key from device key");
			}
			byte[] userDataKey = null;
			// Without an encrypted key from the caller, the reply is approved with no key and no
			// message; only a debug log records it.
			if (encryptedUserDataKey != null && !encryptedUserDataKey.isEmpty()) {
				userDataKey = EncryptionUtil.decryptKeyOfType(encryptedUserDataKey.toByteArray(), encryptedDataKeyType,
						configuration.getEcEnterprisePrivateKey(), configuration.getRsaEnterprisePrivateKey());
			}
			else {
				logger.debug("encryptedUserDataKey was not supplied by Keeper");
			}
			if (userDataKey != null) {
				// No point encrypting the key again if we couldn't decrypt it
				byte[] encryptedDataKey = ECEncryptionUtilFIPS.encryptWithPublicKeyForKeeper(userDataKey, devicePublicKey, null);
				// A null result from encryption leaves the key field unset and logs an error, but
				// adds no message to the reply.
				if (encryptedDataKey != null) {
					apiResponse.setEncryptedUserDataKey(ByteString.copyFrom(encryptedDataKey));

				} else {
					logger.error("AUTOMATOR ERROR: Unable to encrypt the userDataKey.  " +
							"Not sending the key even though the device was approved.");
				}
			} else {
				logger.error("AUTOMATOR ERROR: Unable to decrypt userDataKey.  " +
						"Not sending the key even though the device was approved.");
			}
		} catch (Exception ex) {
			String msg = "Error returning userDataKey: " + ex.getMessage();
			logger.error("Error returning userDataKey: {}", ex.getMessage(), ex);
			errorMessage = errorMessage == null ? msg : errorMessage + ", " + msg;
		}
		if (errorMessage != null) {
			apiResponse.setMessage(errorMessage);
		}
		return apiResponse;
	}
}
