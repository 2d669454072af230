/*
 * Returns fresh random byte arrays for salts and raw keys, with lengths from EncryptionConstants
 * and bytes from EncryptionUtil.getRandomByteArray.
 */
package com.veltalix.automator.util.crypto;

public class BCEncryptionUtil {

  /**
   * Returns a salt to be applied to hash algorithms. Salts are 16 bytes for all length of passwords.
   * Salts are internally generated and returned to the requester.
   *
   * @return  16-byte cryptographically random salt
   */
  public static byte[] generateSalt() {
    // Uid's no-argument constructor uses these bytes directly as a new identifier.
    return EncryptionUtil.getRandomByteArray(EncryptionConstants.SALT_LENGTH);
  }

  /**
   * Utility method to generate a random 32-byte key.
   *
   * @return  an AES-256 encryption key
   */
  public static byte[] generateKey() {
    // Each call returns a new array of KEY_LENGTH random bytes.
    return EncryptionUtil.getRandomByteArray(EncryptionConstants.KEY_LENGTH);
  }
}
