/*
 * Creates and uses AES keys. encrypt and decrypt hand the work to GCMEncrypter. The key methods
 * build a SecretKey in one of four ways: from Base64 text, from the configured JCE provider's
 * KeyGenerator, from raw strong-random bytes, or from a password through PBKDF2. Key sizes and the
 * provider name come from EncryptionConstants.
 */
package com.veltalix.automator.util.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Various cryptography utilties for AES Encryption, Decryption, Encoding, Decoding, and Key Generation
 */
public class AesEncryptionUtil {
  private static final Logger logger = LogManager.getLogger(AesEncryptionUtil.class);

  /**
   * The SecretKeyFactory algorithm that generatePBEKey uses to derive a key from a password.
   */
  public static final String PBE_KEY_TYPE = "PBKDF2WithHmacSHA256";

  /**
   * The type of keys generated for symmetric cipher encryption and decryption.
   */
  public static final String KEY_ALGORITHM = "AES";

  /**
   * Encrypt a supplied array of bytes with the Automator AES Key using the configured JCE Provider:
   * AES-GCM through GCMEncrypter
   *
   * @param encryptionKey     the Automator AES key
   * @param data              the data to encrypt
   * @return                  the IV followed by the encrypted data
   */
  public static byte[] encrypt(SecretKey encryptionKey, byte[] data) {

    try {
      // Any RuntimeException from encryption is logged and turned into a null return, so callers
      // must check for null before storing or sending the result.
      return new GCMEncrypter(encryptionKey).encrypt(data);

    } catch (RuntimeException ex) {
      logger.error("Exception while encrypting message: {}", ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Decrypts a supplied array of bytes with the Automator AES Key using the configured JCE Provider
   *
   * @param encryptionKey     the Automator AES key
   * @param data              the IV followed by the data to decrypt, as encrypt returns it
   * @return                  the decrypted data, or null if it cannot be decrypted
   */
  public static byte[] decrypt(SecretKey encryptionKey, byte[] data) {
    return new GCMEncrypter(encryptionKey).decrypt(data);
  }

  /**
   * Converts an encoded String (URL-Encoded or Standard Base64) into an SecretKey utilizing the Automator Key Type
   * Will automatically try to decode URL-safe, then standard Base64 if the former fails
   *
   * @param encodedKey    a Base64 encoded version of the key
   * @return secretKey    a Key utilizing the specified Encryption Algorithm and Key Type
   */
  public static SecretKey generateKeyFromEncodedString(String encodedKey) {
    byte[] keyBytes;
    try {
      // Text that contains '+' or '/' makes the URL-safe decoder throw, so the standard decoder is
      // tried next. A failure there propagates to the caller.
      keyBytes = Base64.getUrlDecoder().decode(encodedKey);
    } catch (Exception ex) {
      keyBytes = Base64.getDecoder().decode(encodedKey);
    }

    if (keyBytes != null) {
      // The key is as long as the decoded text; there is no size check here.
      return new SecretKeySpec(keyBytes, KEY_ALGORITHM);
    }

    return null;
  }


  public static SecretKey generateKey() throws NoSuchAlgorithmException, NoSuchProviderException {
    // Asks for the provider named in EncryptionConstants, so the method throws
    // NoSuchProviderException when that provider is not registered.
    KeyGenerator kgen = KeyGenerator.getInstance(KEY_ALGORITHM, EncryptionConstants.JCE_PROVIDER);
    kgen.init(EncryptionConstants.AES_KEY_LENGTH_BITS);

    return kgen.generateKey();
  }

  public static SecretKey generateKeyFromRandomPassword() throws NoSuchAlgorithmException {
    SecureRandom random = SecureRandom.getInstanceStrong();
    byte[] internalPassword = new byte[EncryptionConstants.KEY_LENGTH];
    // KEY_LENGTH strong-random bytes become the key bytes directly, with no derivation step.
    random.nextBytes(internalPassword);

    return new SecretKeySpec(internalPassword, KEY_ALGORITHM);
  }

  public static SecretKey generatePBEKey(String password,
                                         byte[] salt)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    SecureRandom random = SecureRandom.getInstanceStrong();
    // Overwrites the caller's salt array in place with fresh random bytes, and its length sets the
    // salt size. To derive the same key again, the caller must keep that array.
    random.nextBytes(salt);

    // Initialize PBE Parameter Spec
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 100000, EncryptionConstants.AES_KEY_LENGTH_BITS);
    // Runs 100000 PBKDF2 iterations and produces AES_KEY_LENGTH_BITS bits from the configured
    // provider.
    return SecretKeyFactory.getInstance(PBE_KEY_TYPE, EncryptionConstants.JCE_PROVIDER).generateSecret(spec);
  }
}
