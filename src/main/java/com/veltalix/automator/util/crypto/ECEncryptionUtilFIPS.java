package com.veltalix.automator.util.crypto;

import com.google.common.primitives.Bytes;
import com.veltalix.automator.util.ByteUtil;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.keycloak.rotation.HardcodedKeyLocator;
import org.keycloak.rotation.KeyLocator;

/**
 * Class for interacting with Keeper EC keys using the Bouncy Castle
 * cryptography plugin.
 */
public class ECEncryptionUtilFIPS {
    private final static Logger logger = LogManager.getLogger(ECEncryptionUtilFIPS.class);
    
    /**
     * Three factories for the same curve, differing only in the algorithm name they are requested
     * under. The private-key loaders use the EC one, loadPublicKey and loadKeeperPublicKey the
     * ECDH one, and convertToEcPublicKey the ECDSA one.
     */
    public static final KeyFactory keyFactory;
    public static final KeyFactory keyFactoryForECDH;
    public static final KeyFactory keyFactoryForECDSA;
    public static final X9ECParameters curve;

    public static final ECParameterSpec ecCurveParameterSpec;

    static {
        curve = ECNamedCurveTable.getByName(EncryptionConstants.ECC_CURVE_NAME);
        try {
            keyFactory = KeyFactory.getInstance(EncryptionConstants.ECC_KEYPAIR_MODE, EncryptionConstants.JCE_PROVIDER);
            keyFactoryForECDH = KeyFactory.getInstance(EncryptionConstants.EC_KEY_AGREEMENT_ALGORITHM, EncryptionConstants.JCE_PROVIDER);
            keyFactoryForECDSA = KeyFactory.getInstance(EncryptionConstants.ECC_KEY_CONVERSION_MODE, EncryptionConstants.JCE_PROVIDER);
            
            // Curve parameters are resolved here so that loadPrivateKey and loadKeeperPublicKey
            // can build keys from bare numbers. A missing algorithm or curve fails class
            // initialization, so no method of this class can then be used.
            var params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(EncryptionConstants.ECC_CURVE_NAME));

            // Get Elliptic Curve Parameter spec for secp256r1
            ecCurveParameterSpec = params.getParameterSpec(ECParameterSpec.class);
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    /**
     * Create an EC key pair
     * 
     * @return
     */
    public static KeyPair generateEcKeyPair() {
        return ECC_FIPS.generateECKeyPair();
    }

    /**
     * Returns the EC private key as a byte array
     * 
     * @param privateKey EC private key
     * @return EC private key as a byte array
     */
    public static byte[] getEcPrivateKeyBytes(ECPrivateKey privateKey) {
        return privateKey.getEncoded();
    }
  
    /**
     * Returns the private scalar as exactly 32 big-endian bytes. BigInteger.toByteArray is signed:
     * a scalar whose top bit is set comes back as 33 bytes led by 0x00, and one whose top byte is
     * zero comes back shorter. A longer array without a leading zero yields null.
     */
    public static byte[] getEcPrivateKeyBytesPKCS8(ECPrivateKey privateKey) {
        // PKCS#8 requires 32 byte numbers.  Java sometimes extends some values (e.g to avoid negative numbers)
        // allow values up to 33 bytes

        byte[] result = new byte[32];
        byte[] sBytes = privateKey.getS().toByteArray();

        // If normal, then good.
        if (sBytes.length == 32) {
            return sBytes;
        }

        // If disgusting due to java
        if (sBytes.length > 32 && sBytes[0] == 0) {
            System.arraycopy(sBytes, 1, result, 0, 32);
            return result;
        }
        // If padding was removed somehow
        if (sBytes.length < 32) {
            // Left-pad with zeros; for example, a 31-byte scalar is copied to offset 1 of the
            // 32-byte result.
            System.arraycopy(sBytes, 0, result, 32 - sBytes.length, sBytes.length);
            return result;
        }

        // Should never get here
        return null;
    }

    /**
     * Returns the EC public key as a byte array
     * 
     * @param publicKey EC public key
     * @return EC public key as a byte array
     */
    public static byte[] getEcPublicKeyBytes(ECPublicKey publicKey) {
        return publicKey.getEncoded();
    }
    
    /**
     * The X.509 encoding is a SEQUENCE of the algorithm identifier and a BIT STRING. Element 1
     * holds the raw point, which is 65 bytes (0x04, X, Y) for an uncompressed secp256r1 key.
     */
    public static byte[] getEcPublicKeyBytesWithoutDER(ECPublicKey publicKey) {
        // Use the decode function instead of moving bytes around
        ASN1Sequence sequence = DERSequence.getInstance(publicKey.getEncoded());
        DERBitString publicKeyDERBits = (DERBitString) sequence.getObjectAt(1);
        return publicKeyDERBits.getBytes();
    }
    
    /**
     * Gives the same DER SubjectPublicKeyInfo layout as getEcPublicKeyBytes, but obtained through
     * the key factory.
     */
    public static byte[] getEcPublicKeyBytesX509(ECPublicKey publicKey) throws InvalidKeySpecException {
        X509EncodedKeySpec keySpec = keyFactory.getKeySpec(publicKey, X509EncodedKeySpec.class);
        return keySpec.getEncoded();
    }

    /**
     * Load an EC private key from a byte array
     * 
     * @param keyBytes EC private key bytes
     * @return EC private key
     */
    public static ECPrivateKey loadPrivateKey(byte[] keyBytes) {
        // The bytes are read as a bare unsigned scalar; sign 1 keeps a high first byte from making
        // the value negative. Failure is logged and returns null rather than throwing.
        try {
            // Returns a private key that is compatible with Keeper 
            BigInteger bigInt = new BigInteger(1, keyBytes);
            ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(bigInt, ecCurveParameterSpec);
            return (ECPrivateKey) keyFactory.generatePrivate(ecPrivateKeySpec);
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid EC Private Key - EC functionality will not work.");
            return null;
        }
    }

    /**
     * Load an EC private key from a byte array in PKCS8 format
     * 
     * @param encryptionKeyBytes EC private key bytes in PKCS8 format
     * @return EC private key
     */
    public static ECPrivateKey convertToEcPrivateKey(byte[] encryptionKeyBytes) {
        // PKCS#8 is tried first. Any bytes that do not parse as PKCS#8 are then read as a raw
        // scalar, so this can also return null.
        try {
            return (ECPrivateKey) keyFactory
                    .generatePrivate(new PKCS8EncodedKeySpec(encryptionKeyBytes));

        } catch (InvalidKeySpecException ex) {
            return loadPrivateKey(encryptionKeyBytes);
        }
    }

    /**
     * Load an EC public key from a byte array
     * 
     * @param keyBytes Public key in X509 format
     * @return The public key
     */
    public static ECPublicKey loadPublicKey(byte[] keyBytes) {
        // Expects DER X.509 SubjectPublicKeyInfo bytes. Unlike loadPrivateKey, a failure here is
        // rethrown unchecked.
        try {
            // Returns a public key that is compatible with Keeper/SDK
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            return (ECPublicKey) keyFactoryForECDH.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            logger.error("Error creating ECC public key from {} bytes", keyBytes.length);
            throw new RuntimeException(e.getMessage(), e);

        }
    }

    /**
     * Load an EC public key from a byte array in Keeper format
     * 
     * @param keyBytes Public key in Keeper specific format
     * @return The public key
     */
    public static ECPublicKey loadKeeperPublicKey(byte[] keyBytes) {
        // Expects 65 bytes: a format byte, which is not checked, then 32 bytes of X and 32 bytes
        // of Y. If the point is rejected, the same bytes are retried as X.509. Every failure,
        // including the rethrow below, reaches the outer handler, so this method returns null
        // instead of throwing.
        try {
            byte[] xCoordBytes = Arrays.copyOfRange(keyBytes, 1, 33);
            byte[] yCoordBytes = Arrays.copyOfRange(keyBytes, 33, 65);

            // Get X and Y of point on elliptic curve from the keyBytes.  X+Y are more accessible than
            // w but w (ECPoint) and raw keyBytes require work to be "understood".  Using X and Y
            // allows the use of many useful functions.
            ECPoint w = new ECPoint(new BigInteger(1, xCoordBytes), new BigInteger(1, yCoordBytes));

            try {
                ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(w, ecCurveParameterSpec);
                return (ECPublicKey) keyFactoryForECDH.generatePublic(ecPublicKeySpec);
            }
            catch (InvalidKeySpecException ex) {
                try {
                    // loadPublicKey throws on bad input; that exception is dropped so that the
                    // original point error is the one reported.
                    var ecPublicKey = loadPublicKey(keyBytes);
                    if (ecPublicKey != null) {
                        return ecPublicKey;
                    }
                }
                catch (Exception e) {
                    // THROW RUNTIME EXCEPTION BELOW-> NOOP ON THIS EXCEPTION
                }

                throw new RuntimeException("Error loading EC public key: " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            logger.error("Error loading Keeper public key: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Load an EC public key from a byte array in X509 format
     * 
     * @param encryptionKeyBytes EC public key bytes in X509 format
     * @return EC public key
     */
    public static PublicKey convertToEcPublicKey(byte[] encryptionKeyBytes) {
        try {
            return keyFactoryForECDSA
                    .generatePublic(new X509EncodedKeySpec(encryptionKeyBytes));
        } catch(InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the symmetric key for EC encryption
     * 
     * @param privateKey EC private key used for encryption
     * @param publicKey EC public key used for encryption
     * @return Symmetric key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private static byte[] getEciesSymmetricKey(final Key privateKey, final Key publicKey) throws NoSuchAlgorithmException, InvalidKeyException {
        // The symmetric key is the SHA-256 hash of the ECDH shared secret
        KeyAgreement ka = KeyAgreement.getInstance(EncryptionConstants.EC_KEY_AGREEMENT_ALGORITHM, EncryptionConstants.JCE_PROVIDER);
        // The SHA-256 output is always 32 bytes, the AES-256 key length.
        ka.init(privateKey);
        ka.doPhase(publicKey, true);
        byte[] commonSecret = ka.generateSecret();
        return MessageDigest.getInstance(EncryptionConstants.HASH_ALGORITHM, EncryptionConstants.JCE_PROVIDER).digest(commonSecret);
    }
    
    private static final GCMEncrypter gcmEncrypter = new GCMEncrypter();

    /**
     * Decrypt data with ECC private key
     * 
     * @param data The encrypted data in byte array format
     * @param privateKey The user's ECC private key
     * @return Decrypted version of the data
     */
    public static byte[] decryptWithPrivateKey(byte[] data, PrivateKey privateKey) {
        // The input holds the sender's ephemeral public key followed by the ciphertext. Inputs
        // longer than 311 bytes take their first 311 bytes as the key; inputs of 311 bytes or
        // fewer take the first 65.
        try {
            // Get the public key
            int publicKeySize = data.length > 311 ? 311 : 65;
            ECPublicKey publicKey = EncryptionUtil.loadPublicKeyFromRawBytes(Arrays.copyOfRange(data, 0, publicKeySize));

            // Create encryption key
            byte[] encryptionKey = getEciesSymmetricKey(privateKey, publicKey);

            // Decrypt with encryption key
            return gcmEncrypter.decrypt(encryptionKey, Arrays.copyOfRange(data, publicKeySize, data.length));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Decrypt data with a public key
     * 
     * @param publicKey 
     * @param encryptedData
     * @return 
     */
    public static byte[] decryptWithPublicKey(PublicKey publicKey, byte[] encryptedData) {
        // Any failure, including a wrong key or corrupt data, returns null and is logged only at
        // debug level.
        try {
            Cipher eciesCipher = Cipher.getInstance(EncryptionConstants.ECIES_AES_ENCRYPTION_MODE, EncryptionConstants.JCE_PROVIDER);
            eciesCipher.init(Cipher.DECRYPT_MODE, publicKey);
            return eciesCipher.doFinal(encryptedData);
        } catch (Exception ex) {
            logger.debug("Unable to decrypt with public key: {}", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Encrypt data with a public key
     * 
     * @param data
     * @param publicKey
     * @return
     */
    public static byte[] encryptWithPublicKey(byte[] data, PublicKey publicKey) {
        // The output is the ephemeral public key in its X.509 encoding followed by the ciphertext.
        // A fresh key pair on each call gives each message its own encryption key.
        try {
            // Generate an ephemeral key pair
            KeyPair ephemeralKeyPair = ECC_FIPS.getKeyPairGeneratorForECDH().generateKeyPair();

            // Calculate the shared secret
            byte[] encryptionKey = getEciesSymmetricKey(ephemeralKeyPair.getPrivate(), publicKey);
            byte[] encryptedData = gcmEncrypter.encrypt(encryptionKey, data);

            // Combine ephemeral public key and encrypted data
            byte[] ephemeralPublicKeyBytes = getEcPublicKeyBytes((ECPublicKey) ephemeralKeyPair.getPublic());
            return ByteUtil.concat(ephemeralPublicKeyBytes, encryptedData);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Encryption function that encrypts with the given ECDSA public key and follows some nonstandard steps
     * 
     * @param data
     * @param ecPublicKey
     * @param algorithmCode
     * @return
     */
    public static byte[] encryptWithPublicKeyForKeeper(byte[] data, PublicKey ecPublicKey, byte[] algorithmCode) {
        // The key is SHA-256 over the ECDH secret followed by algorithmCode, so the receiver must
        // append the same code. A null code hashes the secret alone. Any failure is logged and
        // returns null.
        try {
            // Generate ephemeral keys:  
            KeyPair ephemeralKeys = ECC_FIPS.generateECKeyPair();
            
            // Generate a shared secret using ECDH
            byte[] sharedSecretBytes = ECC_FIPS.generateSharedSecretBytes((ECPrivateKey) ephemeralKeys.getPrivate(), ecPublicKey);
            if (algorithmCode == null) {
                algorithmCode = new byte[0];
            }
            
            // Create the encrypted data
            byte[] sharedSecretCombined = Bytes.concat(sharedSecretBytes, algorithmCode);
            // This digest is looked up without naming a provider, so the JVM's provider order
            // picks the implementation, unlike getEciesSymmetricKey.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encryptionKey = digest.digest(sharedSecretCombined);
            
            byte[] encryptedMessage = gcmEncrypter.encrypt(encryptionKey, data);
                        
            // Combine prefix, public key, and encrypted message.  X and Y are written as exactly
            // 32 unsigned bytes each, whatever length toByteArray would give.
            ECPoint publicKeyPoint = ((ECPublicKey)ephemeralKeys.getPublic()).getW();
            byte[] publicKeyX = BigIntegers.asUnsignedByteArray(32, publicKeyPoint.getAffineX());
            byte[] publicKeyY = BigIntegers.asUnsignedByteArray(32, publicKeyPoint.getAffineY());
            byte[] numFormat = new byte[] {0x04};
            
            var encryptedData = Bytes.concat(numFormat, publicKeyX, publicKeyY, encryptedMessage);
            
            // The expected size is 1 format byte, 32 bytes of X, 32 bytes of Y and a 60-byte
            // encrypted message: 1 + 32 + 32 + 60 = 125. A mismatch is only logged; the data is
            // still returned.
            if (encryptedData.length != 125) {
                logger.debug("EC Encrypted data is {} bytes long.  Should be 125", encryptedData.length);
            }

            return encryptedData;
        }
        catch (Exception ex) {
            logger.error("Error during encryption: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A signature that does not match returns false. Algorithm, key and malformed-signature errors
     * are rethrown unchecked.
     */
    public static boolean verifySignature(byte[] challenge, byte[] signature, byte[] publicKey) {
        try {
            Signature sig = Signature.getInstance(EncryptionConstants.EC_SIGNATURE_ALGORITHM, EncryptionConstants.JCE_PROVIDER);
            sig.initVerify(EncryptionUtil.loadPublicKeyFromRawBytes(publicKey));
            sig.update(challenge);
            return sig.verify(signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Generate a self-signed ECDSA certificate together with its private key
     * 
     * @return The certificate and private key, or null on failure
     */
    public static DigitalCertificate generateDigitalCertificate() {
        // Any failure is logged and returns null.
        try {
            KeyPair keyPair = ECC_FIPS.generateECDSAKeyPair();
            X509Certificate cert = generateSelfSignedCertificateUsingECDSA(keyPair);
            return new DigitalCertificate(List.of(cert), List.of(keyPair.getPrivate()));
        }
        catch(Exception e) {
            logger.error("Error creating digital certificate: {}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Issuer and subject are the same name, and the certificate is signed with the pair's own
     * private key. The serial number is the current time in milliseconds, so two certificates made
     * in the same millisecond share a serial.
     */
    public static X509Certificate generateSelfSignedCertificateUsingECDSA(KeyPair keyPair) throws Exception {
        // Set the validity period for the certificate
        Date validityBeginDate = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)); // 1 day before now
        // 18262 days is 50 × 365.24.
        Date validityEndDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(18262)); // 50 years from now

        // Set the serial number for the certificate
        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());

        // Create the X500Name for the certificate
        X500Name subject = new X500Name("CN=Keeper Automator");

        // Build the X509 certificate
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                subject, serialNumber, validityBeginDate, validityEndDate, subject, keyPair.getPublic());

        // Sign the certificate with ECDSA using the private key
        ContentSigner contentSigner =
                new JcaContentSignerBuilder("SHA256withECDSA").setProvider(EncryptionConstants.JCE_PROVIDER).build(keyPair.getPrivate());

        // Build the X509 certificate
        X509CertificateHolder certHolder = certBuilder.build(contentSigner);
        
        // Convert the X509CertificateHolder to X509Certificate
        return new JcaX509CertificateConverter().getCertificate(certHolder);
    }

    /**
     * Certificates that are expired or not yet valid at this moment are skipped with a warning,
     * and the index in that warning is 1-based. An empty list, or one with no valid certificate,
     * yields a locator holding no keys.
     */
    public KeyLocator getSigningKeyLocator(List<X509Certificate> signingCertificates) {
        List<Key> keys = new LinkedList<>();
        int index = 1;
        for (X509Certificate signingCertificate : signingCertificates) {
            try {
                signingCertificate.checkValidity();
                keys.add(signingCertificate.getPublicKey());
            }
            catch(CertificateException ce) {
                logger.warn("Ignoring invalid certificate #{} of {}: {}", index, signingCertificates.size(), ce.getMessage());
            }
            index++;
        }

        return new HardcodedKeyLocator(keys);
    }
}
