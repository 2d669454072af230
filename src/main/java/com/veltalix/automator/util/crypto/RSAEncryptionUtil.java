/*
 * Wraps JCE RSA operations with PKCS#1 v1.5 padding and converts between key objects and PKCS#1
 * DER byte encodings built with Bouncy Castle ASN.1 classes. generateKeyPair emits PKCS#1 public
 * and private key bytes. convertToPublicKey reads either X.509 SubjectPublicKeyInfo or PKCS#1
 * public key bytes. decryptWithPrivateKey turns private key bytes into a key through
 * EncryptionUtil and then calls rsaDecrypt. Each cipher call gets a fresh Cipher from getCipher,
 * bound to EncryptionConstants.JCE_PROVIDER, so no Cipher state is shared between calls.
 */
package com.veltalix.automator.util.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

public class RSAEncryptionUtil {
    private static final Logger logger = LogManager.getLogger(RSAEncryptionUtil.class);

    // Touches EncryptionConstants so that its static initialization runs first
    static {
        String s = EncryptionConstants.JCE_PROVIDER_NAME;
    }

    @Deprecated
    public static KeyBytesPair generateKeyPair() {
        logger.debug("WARNING: RSA key generation will be removed in a future release.");
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", EncryptionConstants.JCE_PROVIDER);
            kpg.initialize(EncryptionConstants.RSA_KEY_SIZE);
            KeyPair kp = kpg.genKeyPair();

            // Reading the key as a spec lets the public key be written as a bare PKCS#1
            // RSAPublicKey sequence of modulus and exponent, rather than the X.509 form that
            // getEncoded on the key object returns.
            RSAPublicKeySpec pub = KeeperEncryption.rsaKeyFactory.getKeySpec(kp.getPublic(),
                    RSAPublicKeySpec.class);
            byte[] pubBytes = pkcs1PublicKeyBytes(pub);

            // Asking for the CRT spec requires the generated private key to carry its CRT values;
            // if it does not, getKeySpec throws and the method fails with a RuntimeException.
            RSAPrivateCrtKeySpec priv = KeeperEncryption.rsaKeyFactory.getKeySpec(kp.getPrivate(),
                    RSAPrivateCrtKeySpec.class);
            byte[] privBytes = pkcs1PrivateKeyBytes(priv);
            return new KeyBytesPair(pubBytes, privBytes);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public static byte[] rsaEncryptWithPublicKey(PublicKey key, byte[] plaintext) {
        logger.debug("WARNING: RSA encryption will be removed in a future release.");
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 v1.5 padding the plaintext may be at most the modulus length minus 11
            // bytes, for example 245 bytes under a 2048-bit key; longer input makes doFinal throw,
            // which is rethrown as "unable to encrypt".
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            throw new RuntimeException("unable to encrypt", e);
        }

    }

    @Deprecated
    public static byte[] rsaEncrypt(Key key, byte[] plaintext) {
        logger.debug("WARNING: Encryption with RSA keys will be removed in a future release.");
        try {
            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            throw new RuntimeException("unable to encrypt", e);
        }
    }

    /**
     * Unlike the encrypt methods, passes every checked JCE failure to the caller; a wrong key or
     * damaged input surfaces from doFinal as BadPaddingException or IllegalBlockSizeException.
     */
    public static byte[] rsaDecrypt(Key key, byte[] encryptedData)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
    }

    /**
     * Tries X.509 SubjectPublicKeyInfo first and then PKCS#1 RSAPublicKey, so bytes from
     * generateKeyPair are accepted through the second path. If neither decoding succeeds it
     * returns null rather than throwing, so callers must check the result.
     */
    public static RSAPublicKey convertToPublicKey(byte[] publicKeyBytes) {
        try {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            return (RSAPublicKey) KeeperEncryption.rsaKeyFactory.generatePublic(pubKeySpec);
        } catch (Exception e) {
            try {
                org.bouncycastle.asn1.pkcs.RSAPublicKey publicKey = org.bouncycastle.asn1.pkcs.RSAPublicKey
                        .getInstance(publicKeyBytes);
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(publicKey.getModulus(),
                        publicKey.getPublicExponent());
                return (RSAPublicKey) KeeperEncryption.rsaKeyFactory.generatePublic(publicKeySpec);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    private static RSAPrivateCrtKeySpec convertToPrivateKey(byte[] privateKeyBytes) {
        return EncryptionUtil.convertToRsaPrivateKey(privateKeyBytes);
    }

    /**
     * Failures while building the key or decrypting, checked or not, are rethrown as one
     * RuntimeException that keeps the original message and cause.
     */
    public static byte[] decryptWithPrivateKey(byte[] privKeyBytes, byte[] data) {
        try {
            RSAPrivateKeySpec privKeySpec = convertToPrivateKey(privKeyBytes);
            PrivateKey privateKey = KeeperEncryption.rsaKeyFactory.generatePrivate(privKeySpec);
            return rsaDecrypt(privateKey, data);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The arguments follow the order of the PKCS#1 RSAPrivateKey sequence: modulus, public and
     * private exponents, the two primes, their exponents and the CRT coefficient. Reordering them
     * would yield a wrong encoding.
     */
    private static byte[] pkcs1PrivateKeyBytes(RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec) {
        try {
            return new RSAPrivateKey(
                    rsaPrivateCrtKeySpec.getModulus(),
                    rsaPrivateCrtKeySpec.getPublicExponent(),
                    rsaPrivateCrtKeySpec.getPrivateExponent(),
                    rsaPrivateCrtKeySpec.getPrimeP(),
                    rsaPrivateCrtKeySpec.getPrimeQ(),
                    rsaPrivateCrtKeySpec.getPrimeExponentP(),
                    rsaPrivateCrtKeySpec.getPrimeExponentQ(),
                    rsaPrivateCrtKeySpec.getCrtCoefficient()
            ).getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes only the modulus and public exponent, giving the PKCS#1 form that convertToPublicKey
     * parses in its fallback branch.
     */
    private static byte[] pkcs1PublicKeyBytes(RSAPublicKeySpec pub) {
        try {
            return new org.bouncycastle.asn1.pkcs.RSAPublicKey(
                    pub.getModulus(), pub.getPublicExponent()).getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("RSA/NONE/PKCS1Padding", EncryptionConstants.JCE_PROVIDER);
    }
}
