/*
 * Generates elliptic-curve key pairs, performs ECDH key agreement and runs AES-GCM encryption
 * through the provider named in EncryptionConstants. Three lazily created KeyPairGenerator objects
 * are cached in static fields and reused on every call. Two of them use the curve spec from
 * ECEncryptionUtilFIPS, and the ECDSA one uses secp256r1. One flow derives an AES SecretKey from
 * our private key and the peer's public key with generateSharedSecretKey, then passes it with a
 * caller-chosen IV to encrypt or decrypt.
 */
package com.veltalix.automator.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class ECC_FIPS {

  public static KeyPair generateECKeyPair() {
    return getKeyPairGenerator().generateKeyPair();
  }

  public static KeyPair generateECDHKeyPair() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
    return getKeyPairGeneratorForECDH().generateKeyPair();
  }

  public static KeyPair generateECDSAKeyPair() {
    return getKeyPairGeneratorForECDSA().generateKeyPair();
  }

  private static KeyPairGenerator keyPairGenerator = null;

  /**
   * Synchronized so that only one thread creates the cached generator. The null check makes the
   * first call build it and later calls return the same instance. Checked exceptions are wrapped
   * in RuntimeException.
   */
  public static synchronized KeyPairGenerator getKeyPairGenerator() {
    if (keyPairGenerator == null) {
      try {
        keyPairGenerator = KeyPairGenerator.getInstance("EC", EncryptionConstants.JCE_PROVIDER);
        keyPairGenerator.initialize(ECEncryptionUtilFIPS.ecCurveParameterSpec);
      } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
        throw new RuntimeException(ex);
      }
    }

    return keyPairGenerator;
  }

  private static KeyPairGenerator keyPairGeneratorForECDH = null;

  public static synchronized KeyPairGenerator getKeyPairGeneratorForECDH() {
    if (keyPairGeneratorForECDH == null) {
      try {
        keyPairGeneratorForECDH = KeyPairGenerator.getInstance("ECDH", EncryptionConstants.JCE_PROVIDER);
        keyPairGeneratorForECDH.initialize(ECEncryptionUtilFIPS.ecCurveParameterSpec);
      } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
        throw new RuntimeException(ex);
      }
    }

    return keyPairGeneratorForECDH;
  }

  private static KeyPairGenerator keyPairGeneratorForECDSA = null;

  /**
   * Unlike the other two getters, this one fixes the curve as secp256r1 instead of taking it from
   * ECEncryptionUtilFIPS.
   */
  public static synchronized KeyPairGenerator getKeyPairGeneratorForECDSA() {
    if (keyPairGeneratorForECDSA == null) {
      try {
        keyPairGeneratorForECDSA = KeyPairGenerator.getInstance("ECDSA", EncryptionConstants.JCE_PROVIDER);
        keyPairGeneratorForECDSA.initialize(new ECGenParameterSpec("secp256r1"));
      } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
        throw new RuntimeException(ex);
      }
    }

    return keyPairGeneratorForECDSA;
  }

  /**
   * Returns the raw ECDH shared secret. A new KeyAgreement is made on each call, and doPhase runs
   * once with lastPhase true because only two parties take part.
   */
  public static byte[] generateSharedSecretBytes(
      ECPrivateKey ourPrivateKey, PublicKey theirPublicKey) throws NoSuchAlgorithmException, InvalidKeyException {

    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", EncryptionConstants.JCE_PROVIDER);
    keyAgreement.init(ourPrivateKey);
    keyAgreement.doPhase(theirPublicKey, true);
    return keyAgreement.generateSecret();
  }

  /**
   * Performs the same agreement as generateSharedSecretBytes, but returns the secret wrapped as an
   * AES SecretKey for use with encrypt and decrypt.
   */
  public static SecretKey generateSharedSecretKey(
      PrivateKey ourPrivateKey, PublicKey theirPublicKey) throws NoSuchAlgorithmException, InvalidKeyException {

    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH", EncryptionConstants.JCE_PROVIDER);
    keyAgreement.init(ourPrivateKey);
    keyAgreement.doPhase(theirPublicKey, true);
    return keyAgreement.generateSecret("AES");
  }

  /**
   * The output buffer is sized by getOutputSize, so it holds the ciphertext plus the GCM
   * authentication tag. update writes the first part, and doFinal appends the rest starting at
   * encryptLength. The caller supplies the IV and must pass the same one to decrypt.
   */
  public static byte[] encrypt(SecretKey key, byte[] plainTextBytes, @Nonnull byte[] iv)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
      InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException,
      BadPaddingException, IllegalBlockSizeException {

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", EncryptionConstants.JCE_PROVIDER);

    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(EncryptionConstants.GCM_AUTH_TAG_BIT_LENGTH, iv));
    byte[] cipherText = new byte[cipher.getOutputSize(plainTextBytes.length)];
    int encryptLength = cipher.update(plainTextBytes, 0, plainTextBytes.length, cipherText, 0);
    cipher.doFinal(cipherText, encryptLength);

    return cipherText;
  }

  /**
   * Expects the ciphertext with its tag appended, as encrypt produces it. doFinal checks the tag
   * and throws a BadPaddingException subtype if the key, IV or data do not match.
   */
  public static byte[] decrypt(SecretKey key, byte[] cipherTextBytes, byte[] iv)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
      InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException, BadPaddingException, IllegalBlockSizeException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", EncryptionConstants.JCE_PROVIDER);
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(EncryptionConstants.GCM_AUTH_TAG_BIT_LENGTH, iv));
    byte[] plainText = new byte[cipher.getOutputSize(cipherTextBytes.length)];
    int decryptLength = cipher.update(cipherTextBytes, 0, cipherTextBytes.length, plainText, 0);
    cipher.doFinal(plainText, decryptLength);
    return plainText;
  }
}
