/*
 * Decides whether a signed API request is accepted and returns a Result naming the first failure
 * found. verify checks in a fixed order: header presence, key id format and range, timestamp
 * format and freshness, nonce encoding, signature encoding, and then the signature over binary
 * input from buildSigningInput. Only after a valid signature is the key id and nonce pair recorded
 * in an in-memory replay cache. The cache belongs to the singleton instance, so replay detection
 * covers one process and its entries expire after REPLAY_CACHE_TTL_SECONDS.
 */
package com.veltalix.automator.util.crypto;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verifies signed API requests: key id, timestamp window, nonce format, signature and replay.
 */
@Singleton
public final class ApiRequestSignatureVerifier {
  private static final Logger logger = LogManager.getLogger(ApiRequestSignatureVerifier.class);
  /**
   * One or more ASCII digits only. This rejects the leading '+' or '-' that parseInt and parseLong
   * would otherwise accept.
   */
  private static final Pattern DECIMAL_PATTERN = Pattern.compile("[0-9]+");

  /**
   * A request timestamp may be up to 60 seconds ahead of or behind the server clock.
   */
  public static final long TIMESTAMP_WINDOW_MILLIS = 60_000L;
  /**
   * 180 seconds is longer than the 120-second total width of the timestamp window. A nonce
   * therefore stays cached for as long as its timestamp can still pass the window check.
   */
  public static final long REPLAY_CACHE_TTL_SECONDS = 180L;
  private static final int NONCE_LENGTH_BYTES = 32;

  /**
   * Entries leave after the TTL or when the size bound forces eviction. Only a key's presence
   * matters; the Boolean is just a marker.
   */
  private final ConcurrentMap<String, Boolean> replayCache = Caffeine.newBuilder()
      .maximumSize(100_000L)
      .expireAfterWrite(REPLAY_CACHE_TTL_SECONDS, TimeUnit.SECONDS)
      .<String, Boolean>build()
      .asMap();

  public enum FailureCategory {
    NONE,
    MALFORMED_REQUEST,
    MISSING_SIGNATURE,
    MISSING_KEY_ID,
    INVALID_KEY_ID,
    MISSING_TIMESTAMP,
    INVALID_TIMESTAMP,
    TIMESTAMP_OUT_OF_WINDOW,
    MISSING_NONCE,
    INVALID_NONCE,
    SIGNATURE_INVALID,
    MALFORMED_SIGNATURE_ENCODING,
    REPLAY_DETECTED
  }

  /**
   * accepted is true only together with FailureCategory.NONE.
   */
  public record Result(boolean accepted, FailureCategory failureCategory) {
    public static Result success() {
      return new Result(true, FailureCategory.NONE);
    }

    public static Result failure(FailureCategory category) {
      return new Result(false, category);
    }
  }

  public static final String SIGNATURE_HEADER = "X-Automator-Request-Signature";
  public static final String KEY_ID_HEADER = "X-Automator-Request-Key-Id";
  public static final String TIMESTAMP_HEADER = "X-Automator-Request-Timestamp";
  public static final String NONCE_HEADER = "X-Automator-Request-Nonce";

  @Inject
  public ApiRequestSignatureVerifier() {
  }

  public Result verify(byte[] requestBody,
                       String signatureHeader,
                       String keyIdHeader,
                       String timestampHeader,
                       String nonceHeader) {
    // Each check returns at the first failure, so a request missing several headers reports only
    // the earliest one in this order.
    if (requestBody == null) {
      return Result.failure(FailureCategory.MALFORMED_REQUEST);
    } else if (StringUtils.isBlank(signatureHeader)) {
      return Result.failure(FailureCategory.MISSING_SIGNATURE);
    } else if (StringUtils.isBlank(keyIdHeader)) {
      return Result.failure(FailureCategory.MISSING_KEY_ID);
    } else if (StringUtils.isBlank(timestampHeader)) {
      return Result.failure(FailureCategory.MISSING_TIMESTAMP);
    } else if (StringUtils.isBlank(nonceHeader)) {
      return Result.failure(FailureCategory.MISSING_NONCE);
    } else if (!DECIMAL_PATTERN.matcher(keyIdHeader).matches()) {
      return Result.failure(FailureCategory.INVALID_KEY_ID);
    }

    int keyId;
    try {
      // A digits-only value can still overflow int, for example "99999999999". That case ends up
      // here as INVALID_KEY_ID.
      keyId = Integer.parseInt(keyIdHeader);
    } catch (NumberFormatException ex) {
      logger.warn("Invalid key ID header received: {}", ex.getMessage());
      return Result.failure(FailureCategory.INVALID_KEY_ID);
    }

    // Only key ids from 7 through 17 inclusive are accepted.
    if (keyId < 7 || keyId > 17) {
      return Result.failure(FailureCategory.INVALID_KEY_ID);
    } else if (!DECIMAL_PATTERN.matcher(timestampHeader).matches()) {
      return Result.failure(FailureCategory.INVALID_TIMESTAMP);
    }

    long timestamp;
    try {
      timestamp = Long.parseLong(timestampHeader);
    } catch (NumberFormatException ex) {
      logger.warn("Invalid API request timestamp: {}", ex.getMessage());
      return Result.failure(FailureCategory.INVALID_TIMESTAMP);
    }

    // A value made only of zeros passes the digit pattern, so it is rejected here.
    if (timestamp <= 0) {
      return Result.failure(FailureCategory.INVALID_TIMESTAMP);
    }

    // The delta is the request time minus the server time, in epoch millis. A request 61,000 ms
    // old gives -61,000, which is outside the window. Exactly plus or minus 60,000 still passes.
    long timestampDelta = timestamp - System.currentTimeMillis();
    if (timestampDelta < -TIMESTAMP_WINDOW_MILLIS || timestampDelta > TIMESTAMP_WINDOW_MILLIS) {
      return Result.failure(FailureCategory.TIMESTAMP_OUT_OF_WINDOW);
    }

    byte[] nonceBytes;
    try {
      nonceBytes = decodeCanonicalNonce(nonceHeader);
    } catch (IllegalArgumentException ex) {
      logger.warn("Invalid API request nonce: {}", ex.getMessage());
      return Result.failure(FailureCategory.INVALID_NONCE);
    }

    byte[] signatureBytes;
    try {
      // The signature uses the standard Base64 alphabet, unlike the nonce, which must be URL-safe.
      signatureBytes = Base64.getDecoder().decode(signatureHeader);
    } catch (IllegalArgumentException ex) {
      logger.warn("Invalid API request signature encoding: {}", ex.getMessage());
      return Result.failure(FailureCategory.MALFORMED_SIGNATURE_ENCODING);
    }

    byte[] signingInput;
    try {
      // The raw header strings are signed, not the parsed values, so a leading zero in the
      // timestamp is part of the signed bytes.
      signingInput = buildSigningInput(requestBody, keyId, timestampHeader, nonceHeader);
    } catch (IllegalArgumentException ex) {
      logger.warn("Invalid API request signing metadata: {}", ex.getMessage());
      return Result.failure(FailureCategory.MALFORMED_REQUEST);
    }

    boolean valid;
    try {
      // Any runtime error during verification counts as an invalid signature instead of escaping
      // to the caller.
      valid = ECEncryptionUtilFIPS.verifySignature(
          signingInput,
          signatureBytes,
          KeeperEncryption.getPublicKeyBytes(keyId)
      );
    } catch (RuntimeException ex) {
      logger.warn("Failed to verify API request signature", ex);
      valid = false;
    }

    if (!valid) {
      return Result.failure(FailureCategory.SIGNATURE_INVALID);
    }

    // The cache is touched only after the signature passes, so rejected requests never take up
    // entries. putIfAbsent checks and inserts in one atomic step, so of two concurrent identical
    // requests only one is accepted.
    String replayKey = keyId + ":" + Base64.getEncoder().encodeToString(nonceBytes);
    if (replayCache.putIfAbsent(replayKey, Boolean.TRUE) != null) {
      return Result.failure(FailureCategory.REPLAY_DETECTED);
    }

    return Result.success();
  }

  /**
   * Builds big-endian input: a 4-byte key id, then a 2-byte length and the ASCII timestamp, then a
   * 2-byte length and the ASCII nonce, then the raw body. For key id 7 and timestamp "123", the
   * input starts 00 00 00 07 00 03 '1' '2' '3'.
   */
  public static byte[] buildSigningInput(byte[] requestBody,
                                         int keyId,
                                         String timestampHeader,
                                         String nonceHeader) {
    // The 65535 cap keeps each length inside an unsigned 16-bit field. The short cast stores 65535
    // as 0xFFFF.
    if (requestBody == null || timestampHeader == null || nonceHeader == null
        || timestampHeader.length() > 65535 || nonceHeader.length() > 65535) {
      throw new IllegalArgumentException("Signing metadata is too long or request body is null");
    }

    byte[] timestampBytes = timestampHeader.getBytes(StandardCharsets.US_ASCII);
    byte[] nonceBytes = nonceHeader.getBytes(StandardCharsets.US_ASCII);
    // 4-byte key id + 2-byte timestamp length, then 2-byte nonce length
    ByteBuffer input = ByteBuffer.allocate(6 + timestampBytes.length + 2
        + nonceBytes.length + requestBody.length).order(ByteOrder.BIG_ENDIAN);
    input.putInt(keyId)
        .putShort((short) timestampBytes.length)
        .put(timestampBytes)
        .putShort((short) nonceBytes.length)
        .put(nonceBytes)
        .put(requestBody);
    return input.array();
  }

  private static byte[] decodeCanonicalNonce(String nonceHeader) {
    // Padding is refused outright, so a nonce has only one accepted spelling.
    if (nonceHeader.isEmpty() || nonceHeader.indexOf('=') >= 0) {
      throw new IllegalArgumentException("Nonce must be non-empty and unpadded");
    }

    byte[] decoded = Base64.getUrlDecoder().decode(nonceHeader);
    // Re-encoding and comparing rejects other spellings that decode to the same bytes, such as
    // ones with non-zero trailing bits. The signed nonce text and the cached bytes then map one to
    // one. A valid 32-byte nonce is always 43 characters.
    if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(nonceHeader)) {
      throw new IllegalArgumentException("Nonce is not canonical URL-safe Base64");
    }
    // The length is checked after the canonical check, on the decoded bytes.
    if (decoded.length != NONCE_LENGTH_BYTES) {
      throw new IllegalArgumentException("Nonce must decode to 32 bytes");
    }

    return decoded;
  }
}
