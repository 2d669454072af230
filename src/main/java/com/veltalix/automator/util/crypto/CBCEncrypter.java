/*
 * Encrypts and decrypts byte arrays and UTF-8 strings with AES under one fixed key, using the
 * transformation picked by EncryptionType, which is CBC by default. encrypt puts a fresh random
 * 16-byte IV in front of the ciphertext, and decrypt reads it back from the same place, so the two
 * methods define the message layout together. The single Cipher object is re-initialised on every
 * call.
 */
package com.veltalix.automator.util.crypto;

import com.veltalix.automator.util.ByteUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CBCEncrypter {
    public enum EncryptionType {
        CBC("AES/CBC/PKCS7Padding"),
        GCM("AES/GCM/NoPadding");

        public final String type;

        EncryptionType(String type){
            this.type = type;
        }
    }

    private final Cipher cipher;
    private final SecretKeySpec key;

    private static final int IV_LENGTH = 16;

    public CBCEncrypter(byte[] keyBytes) {
        this(keyBytes, EncryptionType.CBC);
    }

    public CBCEncrypter(byte[] keyBytes, EncryptionType type) {
        try {
            this.cipher = Cipher.getInstance(type.type, EncryptionConstants.JCE_PROVIDER);
            this.key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 16 random bytes, the IV length that encrypt and decrypt expect.
     */
    public static byte[] generateSalt() {
        return generate(IV_LENGTH);
    }

    public static byte[] generate(int size) {
        byte[] array = new byte[size];
        EncryptionUtil.secureRandom.nextBytes(array);
        return array;
    }

    /**
     * With CBC, a 20-byte input pads to 32 bytes, so the result is 16 + 32 = 48 bytes. The IV is
     * read back from the cipher and checked to be 16 bytes before it is prepended.
     */
    public byte[] encrypt(byte[] plaintext) {
        try {
            byte[] iv = generateSalt();
            
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            iv = cipher.getIV();
            if (iv.length != IV_LENGTH) {
                throw new IllegalStateException("iv wrong length: " + iv.length + ", expected " + IV_LENGTH);
            }
            return ByteUtil.concat(iv, ciphertext);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] encryptString(String plaintextString) {
        return encrypt(plaintextString.getBytes(EncryptionConstants.UTF8));
    }

    /**
     * Null or empty input gives null, and non-empty input shorter than 16 bytes makes arraycopy
     * throw. The bytes after the IV are decrypted in one doFinal call.
     */
    public byte[] decrypt(byte[] ciphertext) {
        if (ciphertext == null || ciphertext.length == 0) return null;
        try {
            byte[] ivBytes = new byte[IV_LENGTH];
            System.arraycopy(ciphertext, 0, ivBytes, 0, IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            return cipher.doFinal(ciphertext, IV_LENGTH, ciphertext.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null or empty input and a null result from decrypt both give an empty string rather than
     * null.
     */
    public String decryptString(byte[] ciphertext) {
        if (ciphertext == null || ciphertext.length == 0) return "";
        byte[] plaintext = decrypt(ciphertext);
        if (plaintext == null) return "";
        return new String(plaintext, EncryptionConstants.UTF8);
    }

    public byte[] getKey() {
        return key.getEncoded();
    }
}
