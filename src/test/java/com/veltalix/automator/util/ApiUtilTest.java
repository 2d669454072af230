/*
 * Sends requests through the started server's endpoint servlets. The first test round-trips a
 * status request for automator 501 along the normal encrypted path. The second hand-builds signed
 * bodies that must fail decoding, and each must produce the same 400 JSON error.
 */
package com.veltalix.automator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltalix.automator.AutomatorTestServer;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.proto.Automator;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.ECPublicKey;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests decoded by ApiUtil through the started server's endpoint servlets.
 */
public class ApiUtilTest {
  private static final long AUTOMATOR_ID = 501;

  @BeforeClass
  public static void startServer() throws Exception {
    AutomatorTestServer.start();
  }

  @Test
  public void encryptedRequestRoundTrip() throws Exception {
    Automator.AutomatorResponse reply = AutomatorTestServer.call("/api/rest/status", AUTOMATOR_ID,
        Automator.StatusRequest.newBuilder().setAutomatorId(AUTOMATOR_ID).build());
    assertEquals(AUTOMATOR_ID, reply.getAutomatorId());
    assertTrue(reply.hasStatus());
    // 65 bytes is an uncompressed point with two 32-byte coordinates plus a one-byte prefix.
    assertEquals(65, reply.getAutomatorPublicEccKey().size());
  }

  @Test
  public void undecodableRequestsAreRefused() throws Exception {
    byte[] key = AutomatorTestServer.newTransmissionKey();
    // A default InitializeRequest is enough, since each envelope below is expected to fail at
    // decoding.
    Automator.InitializeRequest initialize = Automator.InitializeRequest.getDefaultInstance();
    // a raw transmission key where the endpoint does not allow one
    assertDecodeError(AutomatorTestServer.postSigned("/api/rest/initialize",
        AutomatorTestServer.envelope(AUTOMATOR_ID, key, key, initialize)));
    // a transmission key encrypted to another EC key
    byte[] otherKey = ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER(
        (ECPublicKey) ECEncryptionUtilFIPS.generateEcKeyPair().getPublic());
    // The transmission key is encrypted to an unrelated fresh EC key, so the server cannot open it
    // and decoding fails.
    assertDecodeError(AutomatorTestServer.postSigned("/api/rest/initialize",
        AutomatorTestServer.envelope(AUTOMATOR_ID, AutomatorTestServer.encryptTo(otherKey, key), key, initialize)));
    // a body that is not an ApiRequest
    assertDecodeError(AutomatorTestServer.postSigned("/api/rest/status", new byte[] {0x0a, 0x05, 0x01}));
  }

  /**
   * All three failures must produce status 400 and the same message. The error must not include an
   * automatorId field, even though the envelope named one.
   */
  private static void assertDecodeError(HttpResponse<byte[]> response) {
    assertEquals(400, response.statusCode());
    JSONObject error = new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
    assertEquals("Unable to decode incoming request", error.getString("message"));
    assertFalse(error.has("automatorId"));
  }
}
