/*
 * Encrypts a 32-byte value to one fresh EC key a thousand times and checks that each result opens
 * again. Every encryption draws a new ephemeral point, so many runs make it likely that a
 * coordinate with a leading zero byte is hit.
 */
package com.veltalix.automator.util.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;

import org.junit.Test;

/**
 * Keys sent to a device are encrypted with encryptWithPublicKeyForKeeper and opened with
 * decryptWithPrivateKey.
 */
public class ECEncryptionUtilFIPSTest {

  @Test
  public void everyEphemeralPointOpens() {
    KeyPair recipient = ECEncryptionUtilFIPS.generateEcKeyPair();
    byte[] key = new byte[32];
    // about one ephemeral point in 128 has a coordinate with a leading zero byte
    for (int i = 0; i < 1000; i++) {
      // Only the first byte varies, and it wraps through the byte cast: i = 300 gives 44.
      key[0] = (byte) i;
      assertArrayEquals(key, ECEncryptionUtilFIPS.decryptWithPrivateKey(
          ECEncryptionUtilFIPS.encryptWithPublicKeyForKeeper(key, recipient.getPublic(), null), recipient.getPrivate()));
    }
  }
}
