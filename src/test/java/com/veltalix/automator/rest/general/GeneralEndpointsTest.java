/*
 * Exercises the general endpoints of the shared running server: setup_crypto in two steps,
 * initialize, status and full_reset, with requests built as the cloud service builds them. The
 * helpers chain the states. step1 returns the automator's public EC key and moves to
 * NEEDS_CRYPTO_STEP_2. setUpCrypto then sends the enterprise EC private key encrypted to that key,
 * giving NEEDS_INITIALIZATION. initialize with IdP metadata gives RUNNING. Tests then inspect the
 * in-memory ConfigurationV3 held by ConfigurationManager, and each uses its own id because the
 * server's state persists between tests.
 */
package com.veltalix.automator.rest.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.veltalix.automator.AutomatorTestServer;
import com.veltalix.automator.TestIdentityProvider;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.crypto.RSAEncryptionUtil;
import com.veltalix.proto.Automator;
import com.veltalix.proto.Automator.AutomatorState;

import java.io.File;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Setup, initialize, status and full reset through the started server, sent as the cloud service
 * sends them.
 */
public class GeneralEndpointsTest {
  private static final String SSO_ENTITY_ID = "https://sso.example.com/sso/saml";
  /**
   * Sent with every first step, so each configuration made here carries TEAM_APPROVAL.
   */
  private static final Automator.AutomatorSkill TEAM_SKILL =
      ConfigurationManager.makeSkill(Automator.SkillType.TEAM_APPROVAL);

  @BeforeClass
  public static void startServer() throws Exception {
    AutomatorTestServer.start();
  }

  @Test
  public void setupCryptoTakesTheEnterpriseKeys() throws Exception {
    long id = 701;
    Automator.AutomatorResponse step1 = step1(id);
    assertEquals(AutomatorState.NEEDS_CRYPTO_STEP_2, step1.getAutomatorState());
    byte[] automatorKey = step1.getStatus().getNotInitializedResponse().getAutomatorPublicKey().toByteArray();
    // The automator key is reported twice, in the status part and in its own field, and both
    // copies must be the same bytes.
    assertArrayEquals(step1.getAutomatorPublicEccKey().toByteArray(), automatorKey);

    KeyPair enterpriseKey = ECEncryptionUtilFIPS.generateEcKeyPair();
    byte[] rsaKey = RSAEncryptionUtil.generateKeyPair().privateKey;
    byte[] treeKey = AutomatorTestServer.newTransmissionKey();
    // All three enterprise secrets are encrypted to the automator key from step 1, so the server
    // must decrypt each one with its own private key before storing it.
    Automator.AutomatorResponse step2 = AutomatorTestServer.call("/api/rest/setup_crypto", id, step2(id)
        .setEncryptedEnterprisePrivateEccKey(ByteString.copyFrom(AutomatorTestServer.encryptTo(automatorKey,
            ECEncryptionUtilFIPS.getEcPrivateKeyBytesPKCS8((ECPrivateKey) enterpriseKey.getPrivate()))))
        // data this long is sent with the sender's key in its 311-byte DER form
        .setEncryptedEnterprisePrivateRsaKey(ByteString.copyFrom(ECEncryptionUtilFIPS.encryptWithPublicKey(rsaKey,
            EncryptionUtil.loadPublicKeyFromRawBytes(automatorKey))))
        .setEncryptedTreeKey(ByteString.copyFrom(AutomatorTestServer.encryptTo(automatorKey, treeKey)))
        .build());
    assertEquals(AutomatorState.NEEDS_INITIALIZATION, step2.getAutomatorState());
    assertTrue(step2.hasNotInitialized());

    ConfigurationV3 configuration = ConfigurationManager.getConfiguration(id);
    // Comparing the private scalar and the RSA modulus shows the keys were decoded correctly
    // without depending on how they are encoded.
    assertEquals(((ECPrivateKey) enterpriseKey.getPrivate()).getS(), configuration.getEcEnterprisePrivateKey().getS());
    assertEquals(EncryptionUtil.convertToRsaPrivateKey(rsaKey).getModulus(),
        configuration.getRsaEnterprisePrivateKey().getModulus());
    assertArrayEquals(treeKey, configuration.getTreeKeyBytes());
    assertTrue(configuration.hasSkill(Automator.SkillType.TEAM_APPROVAL));
  }

  @Test
  public void setupCryptoStep2WithoutEcKeyOrWhenRunning() throws Exception {
    long id = 702;
    step1(id);
    // A second step without the enterprise EC key sends the automator back to step 1 and leaves
    // crypto not set up.
    Automator.AutomatorResponse missingKey = AutomatorTestServer.call("/api/rest/setup_crypto", id, step2(id).build());
    assertEquals(AutomatorState.NEEDS_CRYPTO_STEP_1, missingKey.getAutomatorState());
    assertFalse(ConfigurationManager.getConfiguration(id).isCryptoSetup());

    setUpCrypto(id);
    initialize(id);
    byte[] key = AutomatorTestServer.newTransmissionKey();
    // A running automator refuses a new first step with HTTP 409. The body is still encrypted with
    // the key the request supplied, which is why the same key is passed to decrypt.
    HttpResponse<byte[]> refused = AutomatorTestServer.postSigned("/api/rest/setup_crypto",
        AutomatorTestServer.envelope(id, key, key, Automator.SetupRequest.newBuilder().setAutomatorId(id)
            .setAutomatorState(AutomatorState.NEEDS_CRYPTO_STEP_1).build()));
    assertEquals(409, refused.statusCode());
    Automator.AutomatorResponse reply = AutomatorTestServer.decrypt(refused, key);
    assertEquals(AutomatorState.RUNNING, reply.getAutomatorState());
    assertEquals("re_setup_requires_full_reset", reply.getError().getMessage());
  }

  @Test
  public void initializeMakesTheAutomatorRun() throws Exception {
    long id = 703;
    // Initialize before crypto setup is not applied; it only reports that step 1 is still needed.
    assertEquals(AutomatorState.NEEDS_CRYPTO_STEP_1, initialize(id).getAutomatorState());
    setUpCrypto(id);
    Automator.AutomatorResponse reply = initialize(id);
    assertEquals(AutomatorState.RUNNING, reply.getAutomatorState());
    assertTrue(reply.getStatus().getInitialized());
    // The reply carries the configuration bytes, which the restore test sends back to another id.
    assertFalse(reply.getStatus().getConfig().isEmpty());

    ConfigurationV3 configuration = ConfigurationManager.getConfiguration(id);
    assertEquals(SSO_ENTITY_ID, configuration.getSsoEntityId());
    assertEquals("mail", configuration.getSamlEmailMapping());
    assertEquals("given", configuration.getSamlFirstnameMapping());
    assertEquals("sur", configuration.getSamlLastnameMapping());
    // The test IdP metadata yields exactly one signing certificate.
    assertEquals(1, configuration.getIdpSigningCertificates().size());
  }

  @Test
  public void initializeRestoresAnEarlierConfiguration() throws Exception {
    setUpCrypto(704);
    // The configuration exported for 704 is given to 705, which never ran crypto setup. It must
    // end up RUNNING under id 705 with 704's enterprise key.
    ByteString config = initialize(704).getStatus().getConfig();
    long id = 705;
    Automator.AutomatorResponse reply = AutomatorTestServer.call("/api/rest/initialize", id,
        Automator.InitializeRequest.newBuilder().setAutomatorId(id).setPersistState(true).setConfig(config).build());
    assertEquals(AutomatorState.RUNNING, reply.getAutomatorState());
    assertEquals(id, reply.getAutomatorId());
    ConfigurationV3 restored = ConfigurationManager.getConfiguration(id);
    assertEquals(id, restored.getAutomatorId());
    assertEquals(SSO_ENTITY_ID, restored.getSsoEntityId());
    assertArrayEquals(ConfigurationManager.getConfiguration(704).getEcEnterprisePrivateKeyBytes(),
        restored.getEcEnterprisePrivateKeyBytes());
  }

  @Test
  public void statusReportsCountersAndTimestamps() throws Exception {
    long id = 706;
    setUpCrypto(id);
    initialize(id);
    ConfigurationV3 configuration = ConfigurationManager.getConfiguration(id);
    // The error counter is raised on the in-memory object, so status has to report it as 1, read
    // from the same object.
    configuration.incrementNumberOfErrors();
    Automator.AutomatorResponse reply = AutomatorTestServer.call("/api/rest/status", id,
        Automator.StatusRequest.newBuilder().setAutomatorId(id).build());
    assertEquals(AutomatorState.RUNNING, reply.getAutomatorState());
    Automator.StatusResponse status = reply.getStatus();
    assertTrue(status.getInitialized());
    assertEquals(1, status.getNumberOfErrors());
    assertEquals(0, status.getNumberOfDevicesApproved());
    assertEquals(configuration.getInitializedTimestamp(), status.getInitializedTimestamp());
    assertEquals(configuration.getUpdatedTimestamp(), status.getUpdatedTimestamp());
    assertEquals(configuration.getEnabledTimestamp(), status.getEnabledTimestamp());
    // Checks the timestamp is actually set, since equal zeros would also pass the comparisons
    // above.
    assertTrue(status.getInitializedTimestamp() > 0);
  }

  @Test
  public void fullResetWipesTheConfiguration() throws Exception {
    long id = 707;
    setUpCrypto(id);
    initialize(id);
    // initialize with persistState true writes config/config-<id>.data, which full_reset is
    // expected to delete.
    File stored = new File(AutomatorTestServer.getWorkingDirectory(), "config/config-" + id + ".data");
    assertTrue(stored.exists());
    Automator.AutomatorResponse reply = AutomatorTestServer.call("/api/rest/full_reset", id,
        Automator.StatusRequest.newBuilder().setAutomatorId(id).build());
    assertEquals(AutomatorState.NEEDS_CRYPTO_STEP_1, reply.getAutomatorState());
    assertFalse(stored.exists());
    // The id still has a configuration afterwards, but it is back at step 1 with no keys, not
    // initialized and with an empty SSO entity id.
    ConfigurationV3 configuration = ConfigurationManager.getConfiguration(id);
    assertEquals(AutomatorState.NEEDS_CRYPTO_STEP_1, configuration.getConfigurationState());
    assertFalse(configuration.isInitialized());
    assertNull(configuration.getEcEnterprisePrivateKeyBytes());
    assertEquals("", configuration.getSsoEntityId());
  }

  private static Automator.AutomatorResponse step1(long id) throws Exception {
    // The first step is sent with callWithRawKey, while every later request for the id goes
    // through call.
    return AutomatorTestServer.callWithRawKey("/api/rest/setup_crypto", id, Automator.SetupRequest.newBuilder()
        .setAutomatorId(id).setAutomatorState(AutomatorState.NEEDS_CRYPTO_STEP_1).addAutomatorSkills(TEAM_SKILL).build());
  }

  private static Automator.SetupRequest.Builder step2(long id) {
    // Returns a builder with no keys set, so each test adds only the encrypted keys it needs; sent
    // as it is, it makes the missing-key case.
    return Automator.SetupRequest.newBuilder().setAutomatorId(id).setAutomatorState(AutomatorState.NEEDS_CRYPTO_STEP_2);
  }

  /**
   * Only the enterprise EC key is sent; the assertion shows this alone reaches
   * NEEDS_INITIALIZATION, without the RSA or tree key.
   */
  private static void setUpCrypto(long id) throws Exception {
    byte[] automatorKey = step1(id).getAutomatorPublicEccKey().toByteArray();
    byte[] enterpriseKey = ECEncryptionUtilFIPS.getEcPrivateKeyBytesPKCS8(
        (ECPrivateKey) ECEncryptionUtilFIPS.generateEcKeyPair().getPrivate());
    assertEquals(AutomatorState.NEEDS_INITIALIZATION, AutomatorTestServer.call("/api/rest/setup_crypto", id,
        step2(id).setEncryptedEnterprisePrivateEccKey(
            ByteString.copyFrom(AutomatorTestServer.encryptTo(automatorKey, enterpriseKey))).build()).getAutomatorState());
  }

  private static Automator.AutomatorResponse initialize(long id) throws Exception {
    // The mappings mail, given and sur are the values initializeMakesTheAutomatorRun reads back
    // from the configuration.
    return AutomatorTestServer.call("/api/rest/initialize", id, Automator.InitializeRequest.newBuilder()
        .setAutomatorId(id).setIdpMetadata(new TestIdentityProvider().metadata()).setSsoEntityId(SSO_ENTITY_ID)
        .setEmailMapping("mail").setFirstnameMapping("given").setLastnameMapping("sur").setPersistState(true).build());
  }
}
