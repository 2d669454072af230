/*
 * Handles a REST request to approve a user's membership in one or more teams, returning each
 * approved team's key re-encrypted for that user. process hands the raw request to the inherited
 * doPost, along with the protobuf parser and this object, and turns any exception that escapes
 * into a generic error response. doAction checks the automator's setup, enabled flag and skill,
 * then the IP-address and email-domain filters, before calling approveTeamsForUser.
 * approveTeamsForUser validates the user's SAML message, converts the public keys and calls
 * approveOneTeamForUser once per team. doAction updates the approved and denied counters on the
 * ConfigurationV3 taken from the context, and the get/fail helpers build the response messages.
 */
package com.veltalix.automator.rest.teamapproval;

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
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.crypto.RSAEncryptionUtil;
import com.veltalix.automator.util.exception.SAMLException;
import com.veltalix.automator.util.filter.EmailDomainFilter;
import com.veltalix.automator.util.filter.IpAddressFilter;
import com.veltalix.automator.util.filter.RateLimitRest;
import com.veltalix.proto.Automator;
import com.veltalix.proto.Enterprise;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.xml.bind.ValidationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;
import org.keycloak.common.VerificationException;
import org.keycloak.saml.processing.core.saml.v2.common.SAMLDocumentHolder;

/**
 * The class is passed to doPost as the MessageService for ApproveTeamsForUserRequest, and calls
 * are limited under the tag and limits in this annotation.
 */
@Service
@RateLimitRest(tag = "approve_teams_for_user", amount = 100, durationInMinutes = 1L, maxTokens = 200)
@Path("/api/rest/approve_teams_for_user/*")
public class ApproveTeamsForUser extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.ApproveTeamsForUserRequest> {
    /**
     * Static logger shared by all instances; log lines include the request email and, at debug
     * level, the user IP address.
     */
    private final static Logger logger = LogManager.getLogger(ApproveTeamsForUser.class);
    private final EmailDomainFilter emailDomainFilter = AutomatorServer.injector.getInstance(EmailDomainFilter.class);
    private final IpAddressFilter ipAddressFilter = AutomatorServer.injector.getInstance(IpAddressFilter.class);

    @Inject
    public ApproveTeamsForUser() {
        super("/approve_teams_for_user");
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response, EndpointContext context) throws IOException {
        try {
            // The method reference parses the request body into ApproveTeamsForUserRequest. A
            // RuntimeException wrapped in approveTeamsForUser is not caught in doAction, so it
            // also ends up in the catch below.
            doPost(request, response, this, Automator.ApproveTeamsForUserRequest::parseFrom,
                    false, context);
        } catch (Exception ex) {
            // The error response carries only the endpoint name, and the exception text and stack
            // trace go only to the log.
            String errorMessage = String.format("Unexpected exception in %s", endpoint);
            logger.error("{}: {}", errorMessage, ex.getMessage(), ex);
            // Send an error response
            context.setErrorResponse(Automator.ErrorResponse.newBuilder()
                    .setMessage(errorMessage)
                    .build());
            // The error response is set on the context first so that finishApiCall can send it; no
            // response builder is available on this path.
            finishApiCall(response, null, context, null, false);
        }
    }

    @Override
    public void doAction(Automator.ApproveTeamsForUserRequest apiRequest,
                         Automator.AutomatorResponse.Builder apiResponse,
                         boolean forbidKeyType2, EndpointContext context) {
        // The state comes from the configuration and is copied into the context first, so that the
        // setup branches below can override it with a NEEDS_* state.
        ConfigurationV3 automatorConfiguration = context.getConfiguration();
        context.setAutomatorState(automatorConfiguration.getConfigurationState());
        logger.info("Automator {} received an APPROVE_TEAMS_FOR_USER request for {}", automatorConfiguration.getAutomatorId(),
                apiRequest.getEmail()
        );
        // The automator ID is set before any branch, so it is present on every response doAction
        // produces.
        apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());

        // Log a warning when not in running state
        if (!context.getAutomatorState().equals(Automator.AutomatorState.RUNNING)) {
            logger.info("*** STATE is {}, team membership will not be approved", automatorConfiguration.getConfigurationState());
        }

        // The branches are tested in order: crypto setup, initialization, enabled flag, then
        // skill, and the first failing check decides the reply. The first two only change the
        // state and leave the counters and the team response untouched.
        if (!automatorConfiguration.isCryptoSetup()) {
            logger.info("Contacted by Keeper.  Replying with NEEDS_CRYPTO.  Please run SETUP");
            context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
        } else if (!automatorConfiguration.isInitialized()) {
            logger.info("Contacted by Keeper.  Replying with NEEDS_INITIALIZATION.  Please run INIT");
            context.setAutomatorState(Automator.AutomatorState.NEEDS_INITIALIZATION);
        } else if (!automatorConfiguration.isEnabled()) {
            // Deny if the automator is disabled
            automatorConfiguration.setNumberOfTeamMembershipsDenied(automatorConfiguration.getNumberOfTeamMembershipsDenied() + apiRequest.getTeamDescriptionCount());
            apiResponse.setApproveTeamsForUser(getApproveTeamsForUserResponse(apiRequest, automatorConfiguration,
                    "TEAM MEMBERSHIP NOT APPROVED - Automator is not enabled since " + TimeUtil.toISO8660String(automatorConfiguration.getEnabledTimestamp())));
            logger.info("Can not approve team membership: automator is disabled");
        } else if (!automatorConfiguration.hasSkill(Automator.SkillType.TEAM_FOR_USER_APPROVAL)) {
            // Deny if the automator is not configured for team-for-user approval
            automatorConfiguration.setNumberOfTeamMembershipsDenied(automatorConfiguration.getNumberOfTeamMembershipsDenied() + apiRequest.getTeamDescriptionCount());
            apiResponse.setApproveTeamsForUser(getApproveTeamsForUserResponse(apiRequest, automatorConfiguration,
                    "TEAM MEMBERSHIP NOT APPROVED - Automator is not configured for team membership approval"));
            logger.error("Can not approve team membership: automator is not configured for team membership approval");
        } else {
            // Enabled is set to true only when all configuration checks have passed, including
            // when a filter below then rejects the request.
            apiResponse.setEnabled(true);
            String ipAddress = apiRequest.getIpAddress();
            logger.debug("User IP address={}", ipAddress);
            // An IP rejection returns early with one not-approved entry per team, built by
            // failApproveTeamsForUserResponse, so the SAML check and key handling never run.
            if (!ipAddressFilter.allow(apiRequest.getEmail(), ipAddress, endpoint, ConfigurationManager.getMasterConfiguration())) {
                logger.info("Team(s) not approved for {} due to IP address filtering, IP address={}", apiRequest.getEmail(), ipAddress);
                apiResponse.setApproveTeamsForUser(failApproveTeamsForUserResponse(apiRequest, automatorConfiguration, String.format("Team(s) not approved for %s due to IP address filtering, IP address=%s", apiRequest.getEmail(), ipAddress)));
                return;
            }

            // Check if the user's email is acceptable
            if (!emailDomainFilter.allow(apiRequest.getEmail(), endpoint, ConfigurationManager.getMasterConfiguration())) {
                // An email-domain rejection also returns early with one denied entry per team,
                // before any authentication work.
                automatorConfiguration.incrementNumberOfTeamMembershipsDenied();
                logger.info("Can not approve teams for {}: email domain is not allowed", apiRequest.getEmail());
                apiResponse.setApproveTeamsForUser(failApproveTeamsForUserResponse(apiRequest, automatorConfiguration, String.format("Can not approve team for %s: email domain is not allowed", apiRequest.getEmail())));
                return;
            }

            // The list starts empty so that, when a checked exception is caught below, the
            // counters grow by zero and the response carries errorMessage with no team entries.
            String errorMessage = null;
            List<Automator.ApproveOneTeamForUserResponse> approvedTeamMemberships = new ArrayList<>();
            try {
                // Only ValidationException, SAMLException and VerificationException are caught
                // here; a RuntimeException from approveTeamsForUser goes up to process.
                approvedTeamMemberships = approveTeamsForUser(apiRequest, automatorConfiguration, forbidKeyType2, context.getLocale());
            } catch (ValidationException vex) {
                errorMessage = "Validation error: " + vex.getMessage();
                logger.error("Validation error during team membership approval: {}", vex.getMessage(), vex);
            } catch (SAMLException | VerificationException ex) {
                errorMessage = "Unexpected error during team membership approval: " + ex.getMessage();
                logger.error("Unexpected error during team membership approval: {}", ex.getMessage(), ex);
            }

            // Update the automator and build the response object
            long approvedCount = approvedTeamMemberships.stream().filter(Automator.ApproveOneTeamForUserResponse::getApproved).count();
            automatorConfiguration.incrementNumberOfTeamMembershipsApproved(approvedCount);
            automatorConfiguration.incrementNumberOfTeamMembershipsDenied(approvedTeamMemberships.size() - approvedCount);
            logger.info("Team membership(s) approved: {}, denied: {}", approvedCount, approvedTeamMemberships.size() - approvedCount);
            apiResponse.setApproveTeamsForUser(getApproveTeamsForUserResponse(apiRequest, automatorConfiguration,
                    approvedTeamMemberships, errorMessage));
        }
    }

    /**
     * Both authMessage and email must be non-blank, otherwise the method falls through to the
     * final "Missing required fields" ValidationException. The email is lower-cased before it is
     * checked against SAML and used as the username in messages.
     */
    public List<Automator.ApproveOneTeamForUserResponse> approveTeamsForUser(Automator.ApproveTeamsForUserRequest apiRequest,
                                                                             ConfigurationV3 automatorConfiguration, boolean forbidKeyType2, Locale locale)
            throws SAMLException, ValidationException, VerificationException {
        String authMessage = apiRequest.getAuthMessage();
        Automator.SsoAuthenticationProtocolType authProtocol = apiRequest.getSsoAuthenticationProtocolType();

        String email = apiRequest.getEmail();
        if (!StringUtils.isBlank(authMessage) && !StringUtils.isBlank(email)) {
            email = email.toLowerCase();
            // Check the authorization message to determine whether the user is who they claim to be.
            if (authProtocol.equals(Automator.SsoAuthenticationProtocolType.JWT)) {
                // Always fail for JWT Token
                throw new ValidationException("JWT authorization is not accepted");
            } else { // SAML authentication protocol
                // The cache key is the URL-safe Base64 of the SHA-256 hash of the raw auth
                // message, so resending an identical message finds its attributes without parsing
                // and validating it again.
                String samlHash = Base64.getUrlEncoder().encodeToString(EncryptionUtil.getSHA256Hash(authMessage));
                Optional<Map<String, String>> optSamlAttributes = AutomatorServer.checkForExistingSamlAuth(samlHash);
                if (optSamlAttributes.isEmpty()) {
                    // Parsing and validation run only on a cache miss, and only a non-null
                    // attribute map is added to the cache, so a failed validation is repeated on
                    // the next call.
                    final SAMLDocumentHolder samlResponse = saml2Util.parseSamlResponse(authMessage.getBytes(StandardCharsets.UTF_8), false, locale);
                    // Validate the SAML response and extract the user's attributes
                    optSamlAttributes = Optional.ofNullable(saml2Util.getSamlAttributesAndValidateSamlResponse(
                            samlResponse,
                            automatorConfiguration.getSsoEntityId(),
                            convertToDestinationUrl(automatorConfiguration.getSsoEntityId()),
                            automatorConfiguration,
                            false));
                    optSamlAttributes.ifPresent(attributes -> AutomatorServer.addToSamlCache(samlHash, attributes));
                }
                // This is reached when validation returned null; a cache hit skips this check
                // because the cache only holds validated attributes.
                if (optSamlAttributes.isEmpty()) {
                    throw new ValidationException("SAML response is invalid");
                }
                Map<String, String> samlAttributes = optSamlAttributes.get();

                // The validated attributes, the lower-cased request email and the configured email
                // attribute name are passed on for the endpoint-specific check.
                saml2Util.endpointLevelValidation(samlAttributes, email, automatorConfiguration.getEmailAttribute());
            }

            boolean authValid = true;

            if (!authValid) {
                throw new ValidationException("Authentication message is invalid");
            }

            try {
                // The lambda below needs an effectively final variable, and email is reassigned
                // above, so a copy is taken.
                String username = email;
                // Convert the public key to an RSA public key object and test to ensure it is valid
                RSAPublicKey userRsaPublicKey = RSAEncryptionUtil.convertToPublicKey(apiRequest.getUserPublicKey().toByteArray());
                ECPublicKey userEccPublicKey = EncryptionUtil.loadPublicKeyFromRawBytes(apiRequest.getUserPublicKeyEcc().toByteArray());
                if (userRsaPublicKey == null && userEccPublicKey == null) {
                    throw new ValidationException("Invalid user public key - unable to convert bytes to public key");
                }

                // Each team is handled on its own and in request order; approveOneTeamForUser
                // catches its own exceptions, so one bad team gives a denied entry without
                // stopping the others.
                return apiRequest.getTeamDescriptionList().stream()
                        .map(teamDescription ->
                                approveOneTeamForUser(username, teamDescription, userRsaPublicKey, userEccPublicKey,
                                        automatorConfiguration, forbidKeyType2))
                        .collect(Collectors.toList());
            } catch (Exception ex) {
                // A ValidationException is rethrown unchanged so that doAction reports it as a
                // validation error; anything else is wrapped in a RuntimeException, which
                // doAction's catch does not handle.
                logger.debug("Error during ApproveTeamsForUser: {}", ex.getMessage(), ex);
                if (ex instanceof ValidationException) {
                    throw (ValidationException) ex;
                }
                throw new RuntimeException(ex);
            }
        }

        throw new ValidationException("Missing required fields in request");
    }

    /**
     * The top-level message matches the per-team messages, and every team in the request gets a
     * not-approved entry.
     */
    private Automator.ApproveTeamsForUserResponse failApproveTeamsForUserResponse(
            Automator.ApproveTeamsForUserRequest apiRequest, ConfigurationV3 automatorConfiguration, String message) {
        Automator.ApproveTeamsForUserResponse.Builder approveResponse = Automator.ApproveTeamsForUserResponse.newBuilder();
        approveResponse.setAutomatorId(automatorConfiguration.getAutomatorId())
                .setEmail(apiRequest.getEmail())
                .setMessage(message)
                .addAllApproveTeamResponse(failApproveTeamsForUserResponse(apiRequest.getTeamDescriptionList(), message));
        return approveResponse.build();
    }

    /**
     * Generate a response object with a given list of teams where all teams are set to not approved
     * Used when a filter check fails and all teams are denied.
     *
     * @param teamDescriptionList Team descriptions
     * @param message Generic message describing why team(s) was not approved
     * @return The list of failed approvals
     */
    private List<Automator.ApproveOneTeamForUserResponse> failApproveTeamsForUserResponse(
            List<Automator.TeamDescription> teamDescriptionList, String message) {
        return teamDescriptionList.stream().map(teamDescription -> {
            Automator.ApproveOneTeamForUserResponse.Builder responseBuilder = Automator.ApproveOneTeamForUserResponse.newBuilder();
            responseBuilder.setApproved(false);
            // Each message names the team by hex UID and name; for example, message "M" with UID
            // bytes 0x0a 0x0b and name "Ops" gives "M (team: 0a0b:Ops)".
            responseBuilder.setMessage(String.format("%s (team: %s:%s)", message, Hex.encodeHexString(teamDescription.getTeamUid().toByteArray()), teamDescription.getTeamName()));
            // Copy the team UID
            responseBuilder.setTeamUid(teamDescription.getTeamUid());
            return responseBuilder.build();
        }).collect(Collectors.toList());
    }

    /**
     * Generate a response to a REST API Approve Teams For User request
     *
     * @param apiRequest Incoming request
     * @param automatorConfiguration Automator configuration
     * @param errorMessage Error message
     * @return The ApproveTeamsForUser response
     */
    public Automator.ApproveTeamsForUserResponse getApproveTeamsForUserResponse(Automator.ApproveTeamsForUserRequest apiRequest,
                                                                                ConfigurationV3 automatorConfiguration,
                                                                                String errorMessage) {
        // No per-team entries are added; doAction uses this overload for the disabled and
        // missing-skill cases, and always passes a non-null message, which protobuf setters
        // require.
        return Automator.ApproveTeamsForUserResponse.newBuilder()
                .setAutomatorId(automatorConfiguration.getAutomatorId())
                .setEmail(apiRequest.getEmail())
                .setMessage(errorMessage)
                .build();
    }

    /**
     * Generate a response to a REST API ApproveTeamsForUser request.
     *
     * @param apiRequest Incoming request
     * @param automatorConfiguration Automator configuration
     * @param teamResponses Responses for each team membership
     * @param errorMessage Error message (may be null)
     * @return ApproveTeamsForUser response
     */
    public Automator.ApproveTeamsForUserResponse getApproveTeamsForUserResponse(Automator.ApproveTeamsForUserRequest apiRequest,
                                                                                ConfigurationV3 automatorConfiguration,
                                                                                List<Automator.ApproveOneTeamForUserResponse> teamResponses,
                                                                                String errorMessage) {
        Automator.ApproveTeamsForUserResponse.Builder response = Automator.ApproveTeamsForUserResponse.newBuilder()
                .setAutomatorId(automatorConfiguration.getAutomatorId())
                .setEmail(apiRequest.getEmail());
        // The null checks are needed because protobuf builders reject null; errorMessage is null
        // when no checked exception occurred.
        if (teamResponses != null) {
            response.addAllApproveTeamResponse(teamResponses);
        }
        if (errorMessage != null) {
            response.setMessage(errorMessage);
        }

        return response.build();
    }

    /**
     * Generate an approval response for one team
     *
     * @param username the username of the user to approve the team for
     * @param teamDescription Team information
     * @param userRsaPublicKey The user's RSA public key to use for encrypting the team key in the response
     * @param userEccPublicKey The user's ECC public key to use for encrypting the team key in the response
     * @param automatorConfiguration Automator configuration
     * @param forbidKeyType2 If set, the team key is not encrypted with the user's RSA public key
     *
     * @return Response information for one team
     */
    private Automator.ApproveOneTeamForUserResponse approveOneTeamForUser(String username, Automator.TeamDescription teamDescription,
                                                                          RSAPublicKey userRsaPublicKey, ECPublicKey userEccPublicKey,
                                                                          ConfigurationV3 automatorConfiguration, boolean forbidKeyType2) {
        // This method never throws: every failure becomes a not-approved entry that still carries
        // the team UID, so each team can be matched to its response.
        Automator.ApproveOneTeamForUserResponse.Builder builder = Automator.ApproveOneTeamForUserResponse.newBuilder();

        try {
            // Decrypt the team key
            GCMEncrypter decrypter = new GCMEncrypter(automatorConfiguration.getEnterpriseTreeKey());
            byte[] teamKeyBytes = decrypter.decrypt(Base64.getUrlDecoder().decode(teamDescription.getEncryptedTeamKey().toByteArray()));
            // A null result means the team key could not be decrypted, which leads to the
            // not-approved branch with a message naming the hex team UID.
            if (teamKeyBytes != null) {
                byte[] encryptedTeamKeyByRSA = null;
                byte[] encryptedTeamKeyByECC = null;
                // The RSA copy is made only if forbidKeyType2 is false and an RSA key was given,
                // while the ECC copy is made whenever an ECC key exists. For example,
                // forbidKeyType2 true with only an RSA key leaves both copies null.
                if (!forbidKeyType2 && userRsaPublicKey != null) { // Team key should be encrypted using user's RSA public key
                    encryptedTeamKeyByRSA = RSAEncryptionUtil.rsaEncryptWithPublicKey(userRsaPublicKey, teamKeyBytes);
                }
                if (userEccPublicKey != null) { // Team key should be encrypted using user's ECC public key
                    encryptedTeamKeyByECC = ECEncryptionUtilFIPS.encryptWithPublicKeyForKeeper(teamKeyBytes, userEccPublicKey, null);
                }
                // At least one encrypted copy is needed, otherwise the user could not read the
                // team key and the membership is denied.
                if (encryptedTeamKeyByRSA == null && encryptedTeamKeyByECC == null) {
                    String errMessage = "AUTOMATOR ERROR: Unable to encrypt the team key with " + username + "'s public key.  Not approving the team membership";
                    logger.error(errMessage);
                    builder.setApproved(false)
                            .setTeamUid(teamDescription.getTeamUid())
                            .setMessage(errMessage);
                } else {
                    // The membership is approved once either copy exists, and both fields are
                    // filled when both keys were usable, each tagged with its key type.
                    builder.setApproved(true)
                            .setTeamUid(teamDescription.getTeamUid());
                    if (encryptedTeamKeyByRSA != null) {
                        builder.setUserEncryptedTeamKey(ByteString.copyFrom(encryptedTeamKeyByRSA))
                                .setUserEncryptedTeamKeyType(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_PUBLIC_KEY);
                    }
                    if (encryptedTeamKeyByECC != null) {
                        builder.setUserEncryptedTeamKeyByEcc(ByteString.copyFrom(encryptedTeamKeyByECC))
                                .setUserEncryptedTeamKeyByEccType(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_PUBLIC_KEY_ECC);
                    }
                }
            } else {
                String errMessage = "AUTOMATOR ERROR: Unable to decrypt the team key " + Hex.encodeHexString(teamDescription.getTeamUid().toByteArray()) + " for " + username + ".  Not approving the team membership";
                logger.error(errMessage);
                builder.setApproved(false)
                        .setTeamUid(teamDescription.getTeamUid())
                        .setMessage(errMessage);
            }
        } catch (Exception ex) {
            // The response message omits the exception text, which goes only to the log; the team
            // UID is hex-encoded for readability.
            String errMessage = "Error decrypting team information for " + username + " and team " + Hex.encodeHexString(teamDescription.getTeamUid().toByteArray());
            logger.error("{}: {}", errMessage, ex.getMessage(), ex);
            builder.setApproved(false)
                    .setTeamUid(teamDescription.getTeamUid())
                    .setMessage(errMessage);
        }

        return builder.build();
    }
}
