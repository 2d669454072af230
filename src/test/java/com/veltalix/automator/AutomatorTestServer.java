/*
 * Runs the server once in this JVM and drives its POST API end to end. start puts a fresh EC
 * signing key into KeeperEncryption's public key table and creates a temporary working directory.
 * postSigned adds the signature headers over each body, while envelope, encryptTo and decrypt
 * build the encrypted ApiRequest and read the AutomatorResponse. call chains these as a client
 * must: it first learns the automator's public key through a status request sent with a raw key.
 * start must run before any request, since the signing key and the base URL come from it.
 */
package com.veltalix.automator;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.crypto.ApiRequestSignatureVerifier;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionConstants;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.crypto.KeeperEncryption;
import com.veltalix.proto.Authentication;
import com.veltalix.proto.Automator;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;

/**
 * Test support: starts the server in this JVM (test mode: settings from src/test/resources,
 * working directory under target/) and sends requests as the cloud service does. Requests are
 * signed with a key that the test puts into the request-signature key table for its own run.
 */
public final class AutomatorTestServer {
  /**
   * The table slot is this id minus MIN_ECC_PUBLIC_KEY_ID, and the same id is sent in the key-id
   * header, so the two must agree.
   */
  public static final int SIGNING_KEY_ID = 17;
  private static final SecureRandom random = new SecureRandom();
  private static final HttpClient client = HttpClient.newHttpClient();
  /**
   * Set by start and read by every postSigned call; it is null before start.
   */
  private static KeyPair signingKey;
  private static File workingDirectory;

  private AutomatorTestServer() {
  }

  /** Starts the server once for all tests; later calls return at once. */
  public static synchronized void start() throws Exception {
    // workingDirectory serves as the started flag, and synchronized keeps concurrent tests from
    // starting the server twice.
    if (workingDirectory != null) {
      return;
    }
    signingKey = ECEncryptionUtilFIPS.generateEcKeyPair();
    // The public key is stored as URL-safe Base64 of its raw point bytes, without DER, replacing
    // that table entry. Nothing here restores the old entry.
    KeeperEncryption.PUBLIC_ECC_KEYS_ENCODED[SIGNING_KEY_ID - KeeperEncryption.MIN_ECC_PUBLIC_KEY_ID] =
        Base64.getUrlEncoder().encodeToString(
            ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) signingKey.getPublic()));
    File target = new File("target");
    target.mkdirs();
    // A fresh directory per run under target, so config from earlier runs is not picked up.
    workingDirectory = Files.createTempDirectory(target.toPath(), "work").toFile().getAbsoluteFile();
    new File(workingDirectory, "config").mkdirs();
    AutomatorServer.serverInstance.setup(workingDirectory.getPath());
  }

  public static File getWorkingDirectory() {
    return workingDirectory;
  }

  public static String url(String path) {
    // Strips one trailing slash from the base URL, so a path starting with "/" never produces a
    // double slash.
    return AutomatorServer.serverInstance.getServerBaseUrl().replaceAll("/$", "") + path;
  }

  public static HttpResponse<byte[]> get(String path) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  /** POSTs the body with valid request-signature headers. */
  public static HttpResponse<byte[]> postSigned(String path, byte[] body) throws Exception {
    // Timestamp and nonce are fresh for each call, so identical bodies still get distinct
    // signatures.
    String timestamp = Long.toString(System.currentTimeMillis());
    byte[] nonceBytes = new byte[32];
    random.nextBytes(nonceBytes);
    // The nonce is URL-safe Base64 without padding: 43 characters for 32 bytes.
    String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
    Signature signature = Signature.getInstance(EncryptionConstants.EC_SIGNATURE_ALGORITHM,
        EncryptionConstants.JCE_PROVIDER);
    signature.initSign(signingKey.getPrivate());
    // The signature covers buildSigningInput over the body, key id, timestamp and nonce, so the
    // headers must carry exactly these values. The signature itself is sent as standard Base64.
    signature.update(ApiRequestSignatureVerifier.buildSigningInput(body, SIGNING_KEY_ID, timestamp, nonce));
    return client.send(HttpRequest.newBuilder(URI.create(url(path)))
            .header(ApiRequestSignatureVerifier.SIGNATURE_HEADER,
                Base64.getEncoder().encodeToString(signature.sign()))
            .header(ApiRequestSignatureVerifier.KEY_ID_HEADER, Integer.toString(SIGNING_KEY_ID))
            .header(ApiRequestSignatureVerifier.TIMESTAMP_HEADER, timestamp)
            .header(ApiRequestSignatureVerifier.NONCE_HEADER, nonce)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  public static byte[] newTransmissionKey() {
    // 32 random bytes, the raw key length that decodeApiRequest accepts unencrypted where an
    // endpoint allows it.
    byte[] key = new byte[32];
    random.nextBytes(key);
    return key;
  }

  /** The request envelope, with the transmission key sent as given. */
  public static byte[] envelope(long automatorId, byte[] sentTransmissionKey, byte[] transmissionKey,
                                Message payload) {
    // sentTransmissionKey fills the key field unchanged, while transmissionKey encrypts the
    // payload. Passing the raw key for both sends it in the clear; passing encryptTo's output
    // sends it encrypted.
    return Authentication.ApiRequest.newBuilder()
        .setAutomatorId(automatorId)
        .setLocale("en_US")
        .setEncryptedTransmissionKey(ByteString.copyFrom(sentTransmissionKey))
        .setEncryptedPayload(ByteString.copyFrom(new GCMEncrypter(transmissionKey).encrypt(payload.toByteArray())))
        .build()
        .toByteArray();
  }

  /** The transmission key encrypted to an EC public key in its raw 65-byte form. */
  public static byte[] encryptTo(byte[] rawPublicKey, byte[] data) {
    // loadPublicKeyFromRawBytes rebuilds the key from the raw bytes returned in the status reply.
    return ECEncryptionUtilFIPS.encryptWithPublicKeyForKeeper(data,
        EncryptionUtil.loadPublicKeyFromRawBytes(rawPublicKey), null);
  }

  public static Automator.AutomatorResponse decrypt(HttpResponse<byte[]> response, byte[] transmissionKey)
      throws Exception {
    // Expects the whole body to be AES-GCM ciphertext under the transmission key the request used.
    return Automator.AutomatorResponse.parseFrom(new GCMEncrypter(transmissionKey).decrypt(response.body()));
  }

  /**
   * Learns the automator's EC public key as the caller does (a status request with a raw
   * transmission key), then sends the payload with a transmission key encrypted to it.
   */
  public static Automator.AutomatorResponse call(String endpoint, long automatorId, Message payload)
      throws Exception {
    // The status request goes with a raw key because the automator's key is not yet known; its
    // reply carries that public key for the real request.
    byte[] automatorKey = callWithRawKey("/api/rest/status", automatorId,
        Automator.StatusRequest.newBuilder().setAutomatorId(automatorId).build())
        .getAutomatorPublicEccKey().toByteArray();
    byte[] transmissionKey = newTransmissionKey();
    // A new transmission key for each call. It is sent encrypted and then decrypts the reply.
    return decrypt(postSigned(endpoint, envelope(automatorId, encryptTo(automatorKey, transmissionKey),
        transmissionKey, payload)), transmissionKey);
  }

  public static Automator.AutomatorResponse callWithRawKey(String endpoint, long automatorId, Message payload)
      throws Exception {
    byte[] transmissionKey = newTransmissionKey();
    return decrypt(postSigned(endpoint, envelope(automatorId, transmissionKey, transmissionKey, payload)),
        transmissionKey);
  }
}
