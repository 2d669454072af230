/*
 * Drives /approve_device on the shared running server. Each test sets up and initializes a fresh
 * automator id through the test identity provider with the DEVICE_APPROVAL skill. It then sends a
 * SAML response for a user together with a data key encrypted to the enterprise EC key. An
 * approval must hand back that data key encrypted to the device key, and a denial must carry no
 * key. Approved and denied counters are then read through /status. Settings and the master deny
 * list changed by a test are restored in finally blocks because every test shares them.
 */
package com.veltalix.automator.rest.deviceapproval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.veltalix.automator.AutomatorTestServer;
import com.veltalix.automator.TestIdentityProvider;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.BuildProperties;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.RSAEncryptionUtil;
import com.veltalix.automator.util.ip.IpAddressRangeList;
import com.veltalix.proto.Automator;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /approve_device through the started server, for an automator set up and initialized as the
 * caller does it, with SAML responses from a test identity provider.
 */
public class ApproveDeviceTest {
  private static final String EMAIL = "user@example.test";
  private static TestIdentityProvider idp;
  /**
   * Generated once per class; every request encrypts dataKey to this key's public half, so the
   * automator must hold the matching private key to open it.
   */
  private static final KeyPair enterpriseKey = ECEncryptionUtilFIPS.generateEcKeyPair();
  /**
   * The reply's data key is encrypted to this key, so only its private half can read it in the
   * test.
   */
  private static final KeyPair deviceKey = ECEncryptionUtilFIPS.generateEcKeyPair();
  private static final byte[] dataKey = AutomatorTestServer.newTransmissionKey();

  @BeforeClass
  public static void startServer() throws Exception {
    AutomatorTestServer.start();
    idp = new TestIdentityProvider();
  }

  @Test
  public void deviceIsApprovedWithTheDataKeyForTheDevice() throws Exception {
    long id = 801;
    // startAutomator runs setup and initialize for the id; the transmission key passed here is
    // separate from dataKey.
    Automator.AutomatorResponse initialized = idp.startAutomator(id, enterpriseKey,
        AutomatorTestServer.newTransmissionKey(), Automator.SkillType.DEVICE_APPROVAL);
    assertEquals(Automator.AutomatorState.RUNNING, initialized.getAutomatorState());

    Automator.AutomatorResponse reply = approve(id, EMAIL, idp.response(id, EMAIL), "");
    assertEquals(Automator.AutomatorState.RUNNING, reply.getAutomatorState());
    assertTrue(reply.getApproveDevice().getApproved());
    // Getting back exactly dataKey with the device private key shows that the automator opened it
    // with the enterprise key and encrypted it again for the device.
    assertArrayEquals(dataKey, ECEncryptionUtilFIPS.decryptWithPrivateKey(
        reply.getApproveDevice().getEncryptedUserDataKey().toByteArray(), deviceKey.getPrivate()));
    assertCounters(id, 1, 0);
  }

  @Test
  public void unverifiedUsersAreDenied() throws Exception {
    long id = 802;
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(), Automator.SkillType.DEVICE_APPROVAL);
    // signed by another key
    assertDenied(approve(id, EMAIL, TestIdentityProvider.response(id, EMAIL, TestIdentityProvider.newSigningKey()), ""));
    // the email is not the one in the response
    assertDenied(approve(id, "other@example.test", idp.response(id, EMAIL), ""));
    // Both verification failures count as denials, so nothing is approved and two devices are
    // denied.
    assertCounters(id, 0, 2);
  }

  @Test
  public void filteredEmailDomainsAndIpAddressesAreDenied() throws Exception {
    long id = 803;
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(), Automator.SkillType.DEVICE_APPROVAL);
    BuildProperties settings = AutomatorServer.serverInstance.getBuildProperties();
    // A full copy is taken so the finally block can clear the settings and put every key back,
    // removing keys the test added as well.
    Properties saved = (Properties) settings.clone();
    ConfigurationV3 master = ConfigurationManager.getMasterConfiguration();
    // The current deny list object is kept so it can be put back unchanged afterwards.
    IpAddressRangeList deny = master.getIpAddressesToDeny();
    try {
      // With filtering on and neither listed domain matching the user's domain, the request is
      // denied with the message checked below.
      settings.setProperty("filter_by_email_domains", "true");
      settings.setProperty("email_domains", "example.org, example.net");
      Automator.AutomatorResponse reply = approve(id, EMAIL, idp.response(id, EMAIL), "");
      assertDenied(reply);
      assertEquals("Can not approve device: email domain is not allowed", reply.getApproveDevice().getMessage());
      // Once the user's domain is in the list, the same request passes; the space after the comma
      // has to be tolerated.
      settings.setProperty("email_domains", "example.org, example.test");
      assertTrue(approve(id, EMAIL, idp.response(id, EMAIL), "").getApproveDevice().getApproved());
    } finally {
      settings.clear();
      settings.putAll(saved);
    }
    try {
      master.setIpAddressesToDeny("10.1.2.0-10.1.2.255");
      assertDenied(approve(id, EMAIL, idp.response(id, EMAIL), "10.1.2.3"));
      assertTrue(approve(id, EMAIL, idp.response(id, EMAIL), "10.1.3.3").getApproveDevice().getApproved());
    } finally {
      master.setIpAddressesToDeny(deny);
    }
    // Two approvals and two denials, one pair each from the domain filter and from the address
    // filter.
    assertCounters(id, 2, 2);
  }

  @Test
  public void disabledAutomatorDeniesDevices() throws Exception {
    long id = 804;
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(), Automator.SkillType.DEVICE_APPROVAL);
    // The flag is changed on the in-memory configuration, which the endpoint reads on the next
    // request.
    ConfigurationManager.getConfiguration(id).setEnabled(false);
    Automator.AutomatorResponse reply = approve(id, EMAIL, idp.response(id, EMAIL), "");
    assertDenied(reply);
    assertTrue(reply.getApproveDevice().getMessage().startsWith("NOT APPROVED - Automator is not enabled"));
  }

  @Test
  public void responsesAreVerifiedAgainstTheMetadataGivenAtInitialize() throws Exception {
    // a key descriptor without a use attribute serves for signing too
    long id = 805;
    // The use="signing" attribute is removed from the metadata before initialize, so the key
    // descriptor has no use attribute.
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(),
        idp.metadata().replace(" use=\"signing\"", ""), Automator.SkillType.DEVICE_APPROVAL);
    assertTrue(approve(id, EMAIL, idp.response(id, EMAIL), "").getApproveDevice().getApproved());
    // initialized without metadata: no IdP to verify against
    id = 806;
    // An empty metadata string is sent to initialize.
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(), "", Automator.SkillType.DEVICE_APPROVAL);
    assertDenied(approve(id, EMAIL, idp.response(id, EMAIL), ""));
    // Counters are per automator id, so only the single denial of id 806 appears here.
    assertCounters(id, 0, 1);
  }

  @Test
  public void aDataKeyThatDoesNotOpenIsReported() throws Exception {
    long id = 807;
    idp.startAutomator(id, enterpriseKey, AutomatorTestServer.newTransmissionKey(), Automator.SkillType.DEVICE_APPROVAL);
    // encrypted to an enterprise RSA key that the automator was not given
    byte[] encryptedDataKey = RSAEncryptionUtil.rsaEncrypt(
        RSAEncryptionUtil.convertToPublicKey(RSAEncryptionUtil.generateKeyPair().publicKey), dataKey);
    Automator.ApproveDeviceResponse reply = AutomatorTestServer.call("/api/rest/approve_device", id,
        request(EMAIL, idp.response(id, EMAIL), "")
            .setUserEncryptedDataKey(ByteString.copyFrom(encryptedDataKey)).build()).getApproveDevice();
    // The user is still approved even though the key cannot be returned; the reply leaves the key
    // empty and explains why in the message.
    assertTrue(reply.getApproved());
    assertTrue(reply.getEncryptedUserDataKey().isEmpty());
    assertTrue(reply.getMessage(), reply.getMessage().startsWith("Error returning userDataKey"));
  }

  private static Automator.AutomatorResponse approve(long id, String email, String samlResponse, String ipAddress)
      throws Exception {
    return AutomatorTestServer.call("/api/rest/approve_device", id, request(email, samlResponse, ipAddress).build());
  }

  /**
   * Returns a builder so a caller can replace fields, as the RSA test does with the data key. Both
   * keys are sent as raw EC public key bytes without the DER wrapper.
   */
  private static Automator.ApproveDeviceRequest.Builder request(String email, String samlResponse, String ipAddress) {
    return Automator.ApproveDeviceRequest.newBuilder()
        .setEmail(email)
        .setAuthMessage(samlResponse)
        .setIpAddress(ipAddress)
        .setDevicePublicKey(ByteString.copyFrom(
            ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) deviceKey.getPublic())))
        .setUserEncryptedDataKey(ByteString.copyFrom(AutomatorTestServer.encryptTo(
            ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) enterpriseKey.getPublic()), dataKey)));
  }

  /**
   * A denial means the approve_device part is present, approved is false and no data key is
   * returned.
   */
  private static void assertDenied(Automator.AutomatorResponse reply) {
    assertTrue(reply.hasApproveDevice());
    assertFalse(reply.getApproveDevice().getApproved());
    assertTrue(reply.getApproveDevice().getEncryptedUserDataKey().isEmpty());
  }

  /**
   * Counters are read back through /status for the same id, so they reflect what the endpoint
   * recorded for that automator.
   */
  private static void assertCounters(long id, long approved, long denied) throws Exception {
    Automator.StatusResponse status = AutomatorTestServer.call("/api/rest/status", id,
        Automator.StatusRequest.newBuilder().setAutomatorId(id).build()).getStatus();
    assertEquals(approved, status.getNumberOfDevicesApproved());
    assertEquals(denied, status.getNumberOfDevicesDenied());
  }
}
