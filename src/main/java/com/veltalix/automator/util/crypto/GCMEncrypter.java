package com.veltalix.automator.util.crypto;

import com.google.common.primitives.Bytes;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

/**
 * Encryption class that encrypts and decrypts data using a key of bytes
 */
public class GCMEncrypter implements KeeperEncrypter {

    private static final Logger logger = LogManager.getLogger(GCMEncrypter.class);
    private static final Charset UTF8 = EncryptionConstants.UTF8;

    /**
     * Number of IV bytes written at the start of every output and read back by decrypt; changing
     * it makes existing ciphertext unreadable.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Key used by the interface methods that take no key; the no-argument constructor leaves it
     * null.
     */
    SecretKey encryptionKey = null;

    public GCMEncrypter() {
    }

    public GCMEncrypter(SecretKey key) {
        encryptionKey = key;
    }

    public GCMEncrypter(byte[] key) {
        encryptionKey = getKey(key);
    }

    public SecretKey getKey() {
        return encryptionKey;
    }


    /**
     * Interface method, encrypts a string
     *
     * @param plaintextString Text to encrypt with the key
     */
    @Override
    public byte[] encryptString(String plaintextString) {
        // Encodes as UTF-8 and adds no associated data, so decrypt must also be given a blank
        // type.
        return encrypt(encryptionKey, plaintextString.getBytes(UTF8), null);
    }

    /**
     * Main method, encrypts a string
     *
     * @param key             key to use for encryption
     * @param plaintextString Text to encrypt with the key
     */
    public byte[] encryptString(String key, String plaintextString) {
        // The key string is URL-safe Base64 ('-' and '_'); text containing '+' or '/' makes the
        // decoder throw IllegalArgumentException.
        return encryptString(Base64.getUrlDecoder().decode(key), plaintextString);
    }

    /**
     * ByteString version, encrypts a string
     *
     * @param key             key to use for encryption
     * @param plaintextString Text to encrypt with the key
     */
    public byte[] encryptString(ByteString key, String plaintextString) {
        return encryptString(key.toByteArray(), plaintextString);
    }

    /**
     * Byte[] overload version, encrypts a string
     *
     * @param key             key to use for encryption
     * @param plaintextString Text to encrypt with the key
     */
    public byte[] encryptString(byte[] key, String plaintextString) {
        // The raw bytes become an AES key; cipher.init accepts only 16, 24 or 32 bytes and throws
        // otherwise, surfacing here as a RuntimeException.
        return encryptString(getKey(key), plaintextString);
    }

    /**
     * Key overload version, encrypts a string
     *
     * @param key             key to use for encryption
     * @param plaintextString Text to encrypt with the key
     */
    public byte[] encryptString(Key key, String plaintextString) {
        return encrypt(key, plaintextString.getBytes(UTF8), null);
    }

	/**
	 * String overload version, encrypts and returns the provided bytes
	 *
	 * @param key             key to use for encryption
	 * @param plaintext Text to encrypt with the key
	 */
	public byte[] encrypt(String key, byte[] plaintext) {
		// The key string is URL-safe Base64, as in the string-key encryptString.
		return encrypt(Base64.getUrlDecoder().decode(key), plaintext);
	}


	/**
     * byte[] key version, encrypts and returns the provided bytes
     *
     * @param key       key to use for encryption
     * @param plaintext bytes to encrypt with the key
     */
    public byte[] encrypt(byte[] key, ByteString plaintext) {
        return encrypt(key, plaintext.toByteArray());
    }

    /**
     * byte[] key version, encrypts and returns the provided bytes
     *
     * @param key       key to use for encryption
     * @param plaintext bytes to encrypt with the key
     */
    public byte[] encrypt(byte[] key, byte[] plaintext) {
        return encrypt(getKey(key), plaintext, null);
    }

    /**
     * ByteString key version, encrypts and returns the provided bytes
     *
     * @param key       key to use for encryption
     * @param obj Message data to encrypt with the key
     */
    public byte[] encrypt(ByteString key, Message obj) {
        return encrypt(getKey(key), obj);
    }

    /**
     * Key version, encrypts and returns the provided bytes
     *
     * @param key       key to use for encryption
     * @param obj Message data to encrypt with the key
     */
    public byte[] encrypt(Key key, Message obj) {
        return encrypt(key, obj.toByteArray(), null);
    }

    /**
     * Key version, encrypts and returns the provided bytes
     *
     * @param key       key to use for encryption
     * @param plaintext bytes to encrypt with the key
     */
    public byte[] encrypt(Key key, byte[] plaintext) {
        return encrypt(key, plaintext, null);
    }

    /**
     * Interface version, encrypts and returns the provided bytes
     *
     * @param plaintext bytes to encrypt with the key
     */
    @Override
    public byte[] encrypt(byte[] plaintext) {
        return encrypt(encryptionKey, plaintext, null);
    }


    /**
     * Main encryption method; the result is the IV followed by the ciphertext
     *
     * @param key       key to use for encryption
     * @param plaintext bytes to encrypt with the key
     * @param type additional authenticated data, ignored when blank
     */
    public byte[] encrypt(Key key, byte[] plaintext, String type) {
        try {
            Cipher cipher = getCipher();
            // A fresh random IV on every call; reusing an IV with the same key in GCM exposes
            // plaintext and allows forged messages.
            byte[] iv = generateIVBytes();
            // 128-bit tag; decrypt must use the same length, and doFinal appends the tag after the
            // ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(EncryptionConstants.GCM_AUTH_TAG_BIT_LENGTH, iv));

            // Null, empty and whitespace-only types add no associated data and give the same kind
            // of output; decrypt must be given a matching type or the tag check fails.
            if (!StringUtil.isBlank(type)) {
                cipher.updateAAD(type.getBytes());
            }

            byte[] ciphertext = cipher.doFinal(plaintext);
            // IV first so decrypt can take it from the leading bytes: a 5-byte plaintext gives 12
            // + 5 + 16 = 33 bytes, an empty one 28.
            return Bytes.concat(iv, ciphertext);
        } catch (GeneralSecurityException e) {
            // Encryption failures surface as unchecked exceptions, whereas decrypt reports failure
            // by returning null.
            throw new RuntimeException(e);
        }
    }


    /**
     * String key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encodedText base 64 encoded text to decrypt with the key
     */
    public String decryptEncodedString(String key, String encodedText) {
        // The text is URL-safe Base64 of the IV-prefixed bytes that encrypt returns.
        return decryptString(key, Base64.getUrlDecoder().decode(encodedText));
    }

    /**
     * Byte[] key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encodedText base 64 encoded text to decrypt with the key
     */
    public String decryptEncodedString(byte[] key, String encodedText) {
        return decryptString(key, Base64.getUrlDecoder().decode(encodedText));
    }

    /**
     * Key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encodedText base 64 encoded text to decrypt with the key
     */
    public String decryptEncodedString(Key key, String encodedText) {
        return decryptString(key, Base64.getUrlDecoder().decode(encodedText));
    }

    /**
     * String key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public String decryptString(String key, byte[] encryptedData) {
        return decryptString(Base64.getUrlDecoder().decode(key), encryptedData);
    }

    /**
     * Byte[] key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public String decryptString(byte[] key, byte[] encryptedData) {
        return decryptString(getKey(key), encryptedData);
    }

    /**
     * Key version, Decrypts and returns a string using the provided key
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public String decryptString(Key key, byte[] encryptedData) {
        byte[] plaintext = decrypt(key, encryptedData, null);
        // An empty input and a failed decryption both come back as an empty string, so callers
        // cannot tell them apart.
        if (plaintext == null) {
            return "";
        }
        return new String(plaintext, UTF8);
    }

    /**
     * Interface version, Decrypts and returns a string using the predefined key
     *
     * @param encryptedData bytes to decrypt with the key
     */
    @Override
    public String decryptToString(byte[] encryptedData) {
        // A failed decryption is reported as null, like decrypt.
        byte[] plaintext = decrypt(encryptionKey, encryptedData, null);
        return plaintext == null ? null : new String(plaintext, UTF8);
    }

    /**
     * String key version, decrypts and returns decrypted bytes
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public byte[] decrypt(String key, byte[] encryptedData) {
        return decrypt(Base64.getUrlDecoder().decode(key), encryptedData);
    }

    /**
     * ByteString key version, decrypts and returns decrypted bytes
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public byte[] decrypt(ByteString key, byte[] encryptedData) {
        return decrypt(key.toByteArray(), encryptedData);
    }

    /**
     * byte[] key version decrypts and returns decrypted bytes
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public byte[] decrypt(byte[] key, byte[] encryptedData) {
        return decrypt(getKey(key), encryptedData, null);
    }

    /**
     * dual argument byte[] key version decrypts and returns decrypted bytes
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     * @param type additional authenticated data, ignored when blank
     */
    public byte[] decrypt(byte[] key, byte[] encryptedData, String type) {
        return decrypt(getKey(key), encryptedData, type);
    }

    /**
     * Key version decrypts and returns decrypted bytes
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     */
    public byte[] decrypt(Key key, ByteString encryptedData) {
        return decrypt(key, encryptedData.toByteArray(), null);
    }

    /**
     * Interface version decrypts and returns decrypted bytes
     *
     * @param encryptedData bytes to decrypt with the key
     */
    @Override
    public byte[] decrypt(byte[] encryptedData) {
        return decrypt(encryptionKey, encryptedData, null);
    }


    /**
     * Main decryption method; returns null if the data is empty or cannot be decrypted
     *
     * @param key           key to use for decryption
     * @param encryptedData bytes to decrypt with the key
     * @param type additional authenticated data, ignored when blank
     */
    public byte[] decrypt(Key key, byte[] encryptedData, String type) {
        // Null or empty input returns null before any cipher work.
        if (encryptedData == null || encryptedData.length == 0 ) {
            return null;
        }
        try {
            // Inputs shorter than the IV make the length passed to doFinal negative; that throws
            // inside the try, so they also return null.
            byte [] ivBytes = Arrays.copyOfRange(encryptedData, 0, IV_LENGTH);
            Cipher cipher = getCipher();

            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(EncryptionConstants.GCM_AUTH_TAG_BIT_LENGTH, ivBytes));
            if (!StringUtil.isBlank(type)) {
                cipher.updateAAD(type.getBytes());
            }

            // doFinal checks the tag over the bytes after the IV; a wrong key, a different type or
            // altered data throws here.
            return cipher.doFinal(encryptedData, IV_LENGTH, encryptedData.length - IV_LENGTH);
        } catch (Exception ex) {
            // Every failure, including a bad tag, is logged at debug level only and reported to
            // the caller as null.
            logger.debug("Error during GCM decryption: {}", ex.getMessage());
            logger.debug("encrypted data is {} bytes", encryptedData.length);
        }
        return null;
    }

    private Key getKey(ByteString key) {
        return getKey(key.toByteArray());
    }

    private SecretKey getKey(byte[] key) {
        // No length check here; a key of the wrong size fails only when the cipher is initialised.
        return new SecretKeySpec(key, "AES");
    }

    private Cipher getCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        // A new Cipher per call, so separate calls never share cipher state or IV.
        return Cipher.getInstance("AES/GCM/NoPadding", EncryptionConstants.JCE_PROVIDER);
    }

    private byte[] generateIVBytes() {
        byte[] ivBytes = new byte[IV_LENGTH];
        EncryptionUtil.secureRandom.nextBytes(ivBytes);
        return ivBytes;
    }

}
