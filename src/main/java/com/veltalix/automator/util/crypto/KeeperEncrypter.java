package com.veltalix.automator.util.crypto;

/*
* This interface facilitates data encryption without the
* repetitive specification of the key.
* */

public interface KeeperEncrypter {

    /**
     * Each method uses the key held by the implementation, not one passed per call.
     */
    byte[] encryptString(String plaintext);
    byte[] encrypt(byte[] plaintext);
    byte[] decrypt(byte[] ciphertext);
    String decryptToString(byte[] ciphertext);

}
