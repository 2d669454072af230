/*
 * Handles a REST request to approve one or more teams and replies with encrypted key material for
 * each team that passes. `process` hands the raw request to the inherited `doPost`, which parses
 * it into an `ApproveTeamsRequest` and calls back into `doAction`. `doAction` checks the automator
 * configuration, the IP and email-domain filters and then the SAML authentication message before
 * it calls `approveTeams`. `approveTeams` fans out to `approveOneTeam` once per team description.
 * The approved and denied counts end up in the shared `ConfigurationV3`, and the per-team results
 * end up in the response builder.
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
import com.veltalix.automator.util.crypto.AesEncryptionUtil;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.crypto.KeyBytesPair;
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
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jvnet.hk2.annotations.Service;
import org.keycloak.common.VerificationException;
import org.keycloak.saml.processing.core.saml.v2.common.SAMLDocumentHolder;

/**
 * Implements `MessageService` so that the generic `doPost` helper can call `doAction` with the
 * parsed protobuf request.
 */
@Service
@RateLimitRest(tag = "approve_teams", amount = 100, durationInMinutes = 1, maxTokens = 200)
@Path("/api/rest/approve_teams/*")
public class ApproveTeams extends AutomatorEndpoint implements ApiUtil.MessageService<Automator.ApproveTeamsRequest> {
    private static final Logger logger = LogManager.getLogger(ApproveTeams.class);

    private final EmailDomainFilter emailDomainFilter = AutomatorServer.injector.getInstance(EmailDomainFilter.class);
    private final IpAddressFilter ipAddressFilter = AutomatorServer.injector.getInstance(IpAddressFilter.class);

    @Inject
    public ApproveTeams() {
        super("/approve_teams");
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response,
                        EndpointContext context) throws IOException {
        try {
            // Any exception that escapes parsing or `doAction` lands in the catch below, including
            // the `RuntimeException` that `approveTeams` throws on unexpected per-team failures.
            doPost(request, response, this, Automator.ApproveTeamsRequest::parseFrom, false, context);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected exception in %s", endpoint);
            logger.error("{}: {}", errorMessage, ex.getMessage(), ex);
            // The caller gets only a generic message naming the endpoint, while the exception text
            // goes to the log.
            context.setErrorResponse(Automator.ErrorResponse.newBuilder()
                    .setMessage(errorMessage)
                    .build());
            finishApiCall(response, null, context, null, false);
        }
    }

    @Override
    public void doAction(Automator.ApproveTeamsRequest apiRequest,
                         Automator.AutomatorResponse.Builder apiResponse,
                         boolean forbidKeyType2,
                         EndpointContext context) {
        ConfigurationV3 automatorConfiguration = context.getConfiguration();
        // The configuration state is copied into the context first, so the two setup branches
        // below can overwrite it with a more specific state.
        context.setAutomatorState(automatorConfiguration.getConfigurationState());
        logger.info("Automator {} received an APPROVE_TEAMS request for {}",
                automatorConfiguration.getAutomatorId(),
                apiRequest.getEmail());
        apiResponse.setAutomatorId(automatorConfiguration.getAutomatorId());
        // A non-RUNNING state is only logged here, and the if/else chain below decides the reply.
        if (!context.getAutomatorState().equals(Automator.AutomatorState.RUNNING)) {
            logger.info("*** Automator state is {}, team will not be approved",
                    automatorConfiguration.getConfigurationState());
        }
        // The checks run in a fixed order: crypto setup, then initialization, then enabled, then
        // the team-approval skill, and the first failing one decides the reply. The first two only
        // change the reported state and set no team result, so nothing is counted as denied.
        if (!automatorConfiguration.isCryptoSetup()) {
            logger.info("Contacted by Keeper.  Replying with NEEDS_CRYPTO.  Please run SETUP");
            context.setAutomatorState(Automator.AutomatorState.NEEDS_CRYPTO_STEP_1);
        } else if (!automatorConfiguration.isInitialized()) {
            logger.info("Contacted by Keeper.  Replying with NEEDS_INITIALIZATION.  Please run INIT");
            context.setAutomatorState(Automator.AutomatorState.NEEDS_INITIALIZATION);
        } else if (!automatorConfiguration.isEnabled()) {
            // Denials are counted per team description, not per request, so a disabled automator
            // receiving three teams adds 3 to the denied count.
            automatorConfiguration.incrementNumberOfTeamsDenied(apiRequest.getTeamDescriptionCount());
            apiResponse.setApproveTeams(getApproveTeamsResponse(apiRequest, automatorConfiguration,
                    "TEAM(S) NOT APPROVED - Automator is not enabled"));
            logger.info("Can not approve teams: automator {} is disabled", automatorConfiguration.getAutomatorId());
        } else if (!automatorConfiguration.hasSkill(Automator.SkillType.TEAM_APPROVAL)) {
            automatorConfiguration.incrementNumberOfTeamsDenied(apiRequest.getTeamDescriptionCount());
            apiResponse.setApproveTeams(getApproveTeamsResponse(apiRequest, automatorConfiguration,
                    "TEAM(s) NOT APPROVED - Automator "
                            + automatorConfiguration.getAutomatorId()
                            + " is not configured for team approval"
            ));
            logger.error("Can not approve teams: Automator {} is not configured for team approval",
                    automatorConfiguration.getAutomatorId());
        } else {
            // Enabled is reported as true before the filters run, so a reply that was rejected by
            // filtering still shows the automator as enabled.
            apiResponse.setEnabled(true);

            String ipAddress = apiRequest.getIpAddress();
            logger.debug("User IP address={}", ipAddress);
            // The IP filter runs before the email-domain filter, and each one returns early, so at
            // most one filter denial is recorded per request.
            boolean approve = ipAddressFilter.allow(apiRequest.getEmail(), ipAddress, endpoint, ConfigurationManager.getMasterConfiguration());
            if (!approve) {
                logger.info("Team(s) not approved for {} due to IP address filtering, IP address={}", apiRequest.getEmail(), ipAddress);
                automatorConfiguration.incrementNumberOfTeamsDenied(apiRequest.getTeamDescriptionCount());
                // Unlike the disabled and skill branches, a filter denial builds one unapproved
                // entry per team, each carrying the same message.
                apiResponse.setApproveTeams(failApproveTeamsResponse(apiRequest, automatorConfiguration,
                        "Team(s) not approved for " + apiRequest.getEmail() + " due to IP address filtering, IP address=" + ipAddress));
                return;
            }

            if (!emailDomainFilter.allow(apiRequest.getEmail(), endpoint, ConfigurationManager.getMasterConfiguration())) {
                automatorConfiguration.incrementNumberOfTeamsDenied(apiRequest.getTeamDescriptionCount());
                logger.info("Can not approve teams for {}: email domain is not allowed", apiRequest.getEmail());
                apiResponse.setApproveTeams(failApproveTeamsResponse(apiRequest, automatorConfiguration,
                        "Can not approve team for " + apiRequest.getEmail() + ": email domain is not allowed"));
                return;
            }
            String errorMessage = null;
            List<Automator.ApproveOneTeamResponse> approvedTeams = new ArrayList<>();
            // If validation or SAML checking throws, `approvedTeams` stays empty. Both counts
            // below are then 0, and the reply carries only the error message.
            try {
                approvedTeams.addAll(approveTeams(apiRequest, automatorConfiguration, forbidKeyType2, context.getLocale()));
            } catch (ValidationException vex) {
                errorMessage = "Validation error: " + vex.getMessage();
                logger.error("Validation error during team approval: {}", vex.getMessage(), vex);
            } catch (SAMLException | VerificationException ex) {
                errorMessage = "Unexpected error during team approval: " + ex.getMessage();
                logger.error("Unexpected error during team approval: {}", ex.getMessage(), ex);
            }
            // Counts come from each entry's approved flag. For example, three teams where one
            // failed key encryption add 2 to the approved count and 1 to the denied count.
            long approvedCount = approvedTeams.stream().filter(Automator.ApproveOneTeamResponse::getApproved).count();
            long deniedCount = approvedTeams.size() - approvedCount;
            automatorConfiguration.incrementNumberOfTeamsApproved(approvedCount);
            automatorConfiguration.incrementNumberOfTeamsDenied(deniedCount);
            logger.info("Team(s) approved: {}, denied: {}", approvedCount, deniedCount);
            apiResponse.setApproveTeams(getApproveTeamsResponse(apiRequest, automatorConfiguration, approvedTeams, errorMessage));
        }
    }

    public List<Automator.ApproveOneTeamResponse> approveTeams(Automator.ApproveTeamsRequest apiRequest,
                                                               ConfigurationV3 automatorConfiguration,
                                                               boolean forbidKeyType2,
                                                               Locale locale
    ) throws SAMLException, ValidationException, VerificationException {
        // Both the auth message and the email must be non-blank. The email is lower-cased only
        // after that check, so the username used later is always lower case.
        String authMessage = apiRequest.getAuthMessage();
        Automator.SsoAuthenticationProtocolType authProtocol = apiRequest.getSsoAuthenticationProtocolType();
        String email = apiRequest.getEmail();
        if (StringUtils.isBlank(authMessage) || StringUtils.isBlank(email)) {
            throw new ValidationException("Missing required fields in request");
        }
        email = email.toLowerCase();
        // JWT is rejected outright, and every other protocol value is handled as a SAML response.
        if (authProtocol.equals(Automator.SsoAuthenticationProtocolType.JWT)) {
            throw new ValidationException("JWT authorization is not accepted");
        }
        // The SHA-256 of the raw auth message, in URL-safe Base64, is the cache key. When the
        // lookup returns an attribute map, parsing and signature validation are skipped for a
        // repeated message.
        String samlHash = Base64.getUrlEncoder().encodeToString(EncryptionUtil.getSHA256Hash(authMessage));
        Optional<Map<String, String>> optSamlAttributes = AutomatorServer.checkForExistingSamlAuth(samlHash);
        if (optSamlAttributes.isEmpty()) {
            // The message string is turned into UTF-8 bytes before parsing. The configured SSO
            // entity id supplies both the expected entity and, through `convertToDestinationUrl`,
            // the destination.
            SAMLDocumentHolder samlResponse = saml2Util.parseSamlResponse(authMessage.getBytes(StandardCharsets.UTF_8), false, locale);
            optSamlAttributes =
                    Optional.of(saml2Util
                            .getSamlAttributesAndValidateSamlResponse(
                                    samlResponse,
                                    automatorConfiguration.getSsoEntityId(),
                                    convertToDestinationUrl(automatorConfiguration.getSsoEntityId()),
                                    automatorConfiguration,
                                    false));
            // Only freshly validated attributes are stored under the hash, so a later identical
            // message takes the cache path above.
            optSamlAttributes.ifPresent(attributes -> AutomatorServer.addToSamlCache(samlHash, attributes));
        }
        if (optSamlAttributes.isEmpty()) {
            throw new ValidationException("SAML response is invalid");
        }
        Map<String, String> samlAttributes = optSamlAttributes.get();
        // Receives the lower-cased email and the name of the configured email attribute, so the
        // check against the SAML attributes runs on both the cached and the fresh path.
        saml2Util.endpointLevelValidation(samlAttributes, email, automatorConfiguration.getEmailAttribute());
        boolean authValid = true;
        if (!authValid) {
            throw new ValidationException("Authentication message is invalid");
        }
        try {
            // Copies `email` into a new local because `email` is reassigned above, and a lambda
            // can only capture variables that are effectively final.
            String username = email;
            return apiRequest.getTeamDescriptionList().stream()
                    .map(teamDescription ->
                            approveOneTeam(username, teamDescription, automatorConfiguration, forbidKeyType2))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            // `approveOneTeam` catches its own failures, so anything reaching here is wrapped
            // unchecked. It bypasses the catches in `doAction` and is handled by `process`.
            throw new RuntimeException(ex);
        }
    }

    private Automator.ApproveTeamsResponse failApproveTeamsResponse(Automator.ApproveTeamsRequest apiRequest,
                                                                    ConfigurationV3 automatorConfiguration,
                                                                    String message) {
        // Builds a whole-request failure: the top-level message plus one unapproved entry per
        // requested team.
        Automator.ApproveTeamsResponse.Builder approveResponse = Automator.ApproveTeamsResponse.newBuilder();
        approveResponse
                .setAutomatorId(automatorConfiguration.getAutomatorId())
                .setMessage(message)
                .addAllApproveTeamResponse(
                        // The message is plain text, so its percent signs are escaped for the template.
                        failApproveTeamsResponse(apiRequest.getTeamDescriptionList(), message.replace("%", "%%"), apiRequest.getEmail())
                );
        return approveResponse.build();
    }

    private List<Automator.ApproveOneTeamResponse> failApproveTeamsResponse(
            List<Automator.TeamDescription> teamDescriptionList,
            String messageTemplate,
            String username) {
        // Each team gets its own entry, which keeps the reply the same length as the request. The
        // team uid is copied so the caller can match entries to teams.
        return teamDescriptionList.stream().map(teamDescription -> {
            Automator.ApproveOneTeamResponse.Builder responseBuilder = Automator.ApproveOneTeamResponse.newBuilder();
            responseBuilder.setApproved(false);
            // The message is used as a format string with two arguments: "hexUid:teamName" and the
            // username. Because the text was escaped and holds no specifiers, the arguments are
            // ignored. For example, "limit 50% reached" was escaped to "limit 50%% reached" and
            // formats back to "limit 50% reached".
            responseBuilder.setMessage(String.format(messageTemplate, String.format("%s:%s",
                    Hex.encodeHexString(teamDescription.getTeamUid().toByteArray()), teamDescription.getTeamName()), username));
            responseBuilder.setTeamUid(teamDescription.getTeamUid());
            return responseBuilder.build();
        }).collect(Collectors.toList());
    }

    public Automator.ApproveTeamsResponse getApproveTeamsResponse(
            Automator.ApproveTeamsRequest apiRequest,
            ConfigurationV3 automatorConfiguration,
            String errorMessage) {
        // Carries only the automator id and message, with no per-team entries, so the caller sees
        // a request-level refusal.
        return Automator.ApproveTeamsResponse.newBuilder()
                .setAutomatorId(automatorConfiguration.getAutomatorId())
                .setMessage(errorMessage)
                .build();
    }

    public Automator.ApproveTeamsResponse getApproveTeamsResponse(
            Automator.ApproveTeamsRequest apiRequest,
            ConfigurationV3 automatorConfiguration,
            List<Automator.ApproveOneTeamResponse> teamResponses,
            String errorMessage) {
        // Null team responses and a null message are both skipped. This lets a successful run omit
        // the message and a failed validation send an empty team list.
        Automator.ApproveTeamsResponse.Builder response = Automator.ApproveTeamsResponse.newBuilder()
                .setAutomatorId(automatorConfiguration.getAutomatorId());
        if (teamResponses != null) {
            response.addAllApproveTeamResponse(teamResponses);
        }
        if (errorMessage != null) {
            response.setMessage(errorMessage);
        }
        return response.build();
    }

    private Automator.ApproveOneTeamResponse approveOneTeam(String username,
                                                            Automator.TeamDescription teamDescription,
                                                            ConfigurationV3 automatorConfiguration,
                                                            boolean forbidKeyType2) {
        // Each team gets fresh keys: an AES team key, an EC key pair and, unless key type 2 is
        // forbidden, an RSA key pair. The team key is wrapped with the enterprise tree key, and
        // both private keys are wrapped with the team key.
        Automator.ApproveOneTeamResponse.Builder responseBuilder = Automator.ApproveOneTeamResponse.newBuilder();
        try {
            // `rsaKeyPair` is null whenever `forbidKeyType2` is true, and the RSA fields below are
            // filled only under the same condition, so it is never dereferenced as null.
            KeyBytesPair rsaKeyPair = forbidKeyType2 ? null : RSAEncryptionUtil.generateKeyPair();
            KeyPair ecKeyPair = EncryptionUtil.generateEccKeyPair();
            SecretKey teamKey = AesEncryptionUtil.generateKey();
            SecretKey treeKey = automatorConfiguration.getEnterpriseTreeKey();
            GCMEncrypter gcmEncrypterUsingTreeKey = new GCMEncrypter(treeKey);
            GCMEncrypter gcmEncrypterUsingTeamKey = new GCMEncrypter(teamKey);
            // Approved is set before any encryption runs. If encryption later fails, the catch
            // flips it back to false on the same builder, which already holds the uid and name.
            responseBuilder.setApproved(true)
                    .setTeamUid(teamDescription.getTeamUid())
                    .setTeamName(teamDescription.getTeamName());
            // The tree-key-wrapped team key is URL-safe Base64 encoded before being stored as
            // bytes. The RSA fields are encoded the same way.
            responseBuilder.setEncryptedTeamKeyGcm(
                    ByteString.copyFrom(Base64.getUrlEncoder().encode(
                            gcmEncrypterUsingTreeKey.encrypt(teamKey.getEncoded())
                    )))
                    .setEncryptedTeamKeyGcmType(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_DATA_KEY_GCM);
            if (!forbidKeyType2) {
                responseBuilder.setTeamPublicKeyRsa(
                        ByteString.copyFrom(Base64.getUrlEncoder().encode(rsaKeyPair.publicKey))
                );
                responseBuilder.setEncryptedTeamPrivateKeyRsa(
                        ByteString.copyFrom(Base64.getUrlEncoder().encode(
                                gcmEncrypterUsingTeamKey.encrypt(rsaKeyPair.privateKey)
                        )))
                        .setEncryptedTeamPrivateKeyRsaType(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_DATA_KEY_GCM);
            }
            if (ecKeyPair != null) {
                // The EC public key is sent as raw key bytes without the DER wrapper and without
                // Base64, unlike the RSA public key.
                responseBuilder.setTeamPublicKeyEcc(
                        ByteString.copyFrom(ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) ecKeyPair.getPublic()))
                );
            }
            if (ecKeyPair != null) {
                // The EC private key is PKCS#8 encoded, encrypted with the team key, and stored as
                // raw ciphertext, again without Base64.
                responseBuilder.setEncryptedTeamPrivateKeyEcc(
                        ByteString.copyFrom(
                                gcmEncrypterUsingTeamKey.encrypt(
                                        ECEncryptionUtilFIPS.getEcPrivateKeyBytesPKCS8((ECPrivateKey) ecKeyPair.getPrivate()))
                        ))
                        .setEncryptedTeamPrivateKeyEccType(Enterprise.EncryptedKeyType.KT_ENCRYPTED_BY_DATA_KEY_GCM);
            }
        } catch (Exception ex) {
            // One team failing does not stop the others. It yields an unapproved entry whose
            // message names the automator, the team and the exception text.
            logger.error("Error encrypting team keys: {}", ex.getMessage(), ex);
            return responseBuilder.setApproved(false)
                    .setMessage("Automator " + automatorConfiguration.getAutomatorId()
                            + " unable to add team " + teamDescription.getTeamName() + ": " + ex.getMessage())
                    .build();
        }
        return responseBuilder.build();
    }
}
