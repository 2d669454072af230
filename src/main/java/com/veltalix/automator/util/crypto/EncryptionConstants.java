package com.veltalix.automator.util.crypto;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({ "PMD.ClassNamingConventions", "PMD.AbstractNaming" })
public class EncryptionConstants {
    
    /** File logger */
    private final static Logger logger = LogManager.getLogger(EncryptionConstants.class);

    /* Do we require FIPS, or will we always attempt FIPS and fall back to insecure providers */
    private static final boolean USE_FIPS = true;

    private EncryptionConstants() {

    }
    
    /** Length of IV for AES-256-CBC (Keeper legacy encryption) */
    public static final int AES_IV_LENGTH_BYTES = 16;    
    /** Length of AES-256-CBC key in bits */
    public static final int AES_KEY_LENGTH_BITS = 256;
    /** Length of AES-256-CBC key in bytes */
    public static final int KEY_LENGTH = AES_KEY_LENGTH_BITS / 8;   
    /** Size of GCM IV (initialization vector.) */
    public static final int GCM_IV_LENGTH = 12;
    /** The size of the GCM auth tag in bits */
    public static final int GCM_AUTH_TAG_BIT_LENGTH = 128;
    /** Size of AES-CBC IV */
    public static final int CBC_IV_LENGTH = 16;   
    /** Total length in bytes of a Keeper encrypted AES GCM key */
    public static final int ENCRYPTED_DATA_KEY_LENGTH = 76;   
    /** Total length in bytes of a Keeper encrypted AES CBC key */
    public static final int CBC_ENCRYPTED_DATA_KEY_LENGTH = CBC_IV_LENGTH + (KEY_LENGTH * 2);
    /** Default # of iterations for PBKDF2 key derivation  */
    public static final int DEFAULT_ITERATIONS = 500;   
    /** Maximum # of iterations for PBKDF2 key derivation */
    public static final int MAXIMUM_ITERATIONS = 1000000;   
    /** Minumum # of iterations for PBKDF2 key derivation */
    public static final int MINIMUM_ITERATIONS = 500;   
    /** Number of bytes used when generating a random salt */
    public static final int NUM_RANDOM_BYTES = 16;    
    /** RSA key size in bits.  Default = 2048 */
    public static final int RSA_KEY_SIZE = 2048;   
    /** Size of the salt used in PBKDF2 key derivation */
    public static final int SALT_LENGTH = 16;   
    /** User master password legacy cipher AES-CBC */
    public static final int LEGACY_CIPHER_ID = 1;    
    /** Default cipher for Keeper GCM encryption */
    public static final int STRONG_CIPHER_ID = 3;
    
    // Constants for encryption algorithm configuration   
    /** 256-bit AES encryption algorithm */
    public static final String AES_ALGORITHM = "AES";
    
    /** Legacy AES-256-CBC mode name */
    public static final String AES_CBC_MODE = "aes-256-cbc";
    
    /** Name of the AES encryption transformation we use with Java */
    public static final String AES_ENCRYPTION_TRANSFORMATION = "AES/GCM/NoPadding";
    
    /** Name of the Elliptic Curve (EC) crypto algorithm we use */
    public static final String ECC_CURVE_NAME = "secp256r1";
    
    /** The algorithm used by Java to get EC ECDH symmetric keys */
    public static final String EC_KEY_AGREEMENT_ALGORITHM = "ECDH";
    
    /** The algorithm used by Java to convert between different EC encoding */
    public static final String EC_KEY_TYPE = "EC";
        
    /** The algorithm used by Java to generate EC keys */
    public static final String ECC_KEYPAIR_MODE = "EC";

    /** The algorithm used by Java to convert between different EC encoding */
    public static final String ECC_KEY_CONVERSION_MODE = "ECDSA";

    /** The algorithm used by Java to sign and verify EC based signatures */
    public static final String EC_SIGNATURE_ALGORITHM = "SHA256withECDSA";

    /** The algorithm used by Java to derive keys using EC keys - EC encryption/decryption mode */
    public static final String ECIES_AES_ENCRYPTION_MODE = "ECIESwithAES-CBC";
    
    /** Digest method used to generate digital signatures */
    public static final String SIGNATURE_DIGEST_METHOD = "http://www.w3.org/2001/04/xmlenc#sha256";
    
    /** Hash algorithmn used by Java to calculate SHA-256 hash */
    public static final String HASH_ALGORITHM = "SHA-256"; 
    
    // Constants for RSA configuration    
    /** RSA encryption data type */
    public static final String RSA_ENCRYPTION_MODE = "RSA";
    
    /** 2048-bit RSA encryption/decryption algorithm with PKCS#1 padding */
    public static final String RSA_ENCRYPTION_TRANSFORMATION = "RSA/NONE/PKCS1Padding";
    
    /** 2048-bit RSA creation/verification algorithm with SHA2-256 hash */
    public static final String RSA_SIGNATURE_ALGORITHM = "SHA256withRSA";
    

    // Security constants for FIPS environments.
    public static final String FIPS_JCE_PROVIDER_CLASS = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider"; 
    public static final String FIPS_JSSE_PROVIDER_CLASS = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";

    public static final String STANDARD_JCE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
    // This is the same value for non-FIPS and FIPS
    public static final String STANDARD_JSSE_PROVIDER_CLASS = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";

    // Actual providers in use.  
    public static final Provider JCE_PROVIDER;
    public static final Provider JSSE_PROVIDER;
    public static final String JCE_PROVIDER_NAME;
    public static final String JSSE_PROVIDER_NAME;

    static {
        logger.info("Using FIPS security providers");

        // Both FIPS provider classes are loaded reflectively and must be on the class path. Any
        // failure aborts initialization of this class and of every class that reads JCE_PROVIDER.
        // The standard provider class names are not tried here.
        Provider jceProvider;
        Provider jsseProvider;

        try {
            // Try to create an instance of the class FIPS provider
            Class<?> testClass = Class.forName(FIPS_JCE_PROVIDER_CLASS);
            jceProvider = (Provider) testClass.getConstructor().newInstance();

            testClass = Class.forName(FIPS_JSSE_PROVIDER_CLASS);
            jsseProvider = (Provider) testClass.getConstructor().newInstance();

            logger.debug("Using BouncyCastle FIPS provider");
        }
        catch (IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException
                | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException("Unable to load security provider", ex);
        }

        // Providers are passed as objects to getInstance, so they need not be registered with
        // java.security.Security.
        JCE_PROVIDER = jceProvider;
        JCE_PROVIDER_NAME = jceProvider.getName();
        JSSE_PROVIDER = jsseProvider;
        JSSE_PROVIDER_NAME = jsseProvider.getName();
    }

    // Constants for conversion of X509 certificate
    public static final String X509_CERTIFICATE_TYPE = "X.509";

    // PEM armor lines placed around Base64 DER certificate data.
    public static final String X509_CERTIFICATE_HEADER = "-----BEGIN CERTIFICATE-----";
    public static final String X509_CERTIFICATE_FOOTER = "-----END CERTIFICATE-----";
    

    // Constant to use for character encoding
    /** UTF-8 character encoding. See {@link java.nio.charset.StandardCharsets#UTF_8}. */
    @SuppressWarnings({ "PMD.LongVariable" })
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** ISO 8859-1 character encoding, also called Latin-1. See {@link java.nio.charset.StandardCharsets#ISO_8859_1}. */
    @SuppressWarnings({ "PMD.LongVariable" })
    public static final Charset ISO88591 = StandardCharsets.ISO_8859_1;

    /**
     * Supported key types and their signature algorithm identifiers.
     */
    public static enum KeyType {
        /**
         * get() matches the constant names RSA and EC through valueOf, not these lowercase
         * strings.
         */
        RSA("rsa", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),

        EC("ec", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");

        /**
         * This field holds the lowercase name, such as "ec", while Enum.name() still returns "EC".
         */
        public final String name;
        public final String signatureAlgorithm;

        private KeyType(String name, String signatureAlgorithm) {
            this.name = name;
            this.signatureAlgorithm = signatureAlgorithm;
        }

        /**
         * Matching ignores case and surrounding spaces, so " ec " gives EC. Any unknown, blank or
         * null name falls back to RSA.
         */
        public static KeyType get(String type) {
            try {
                Optional<KeyType> mapping = Optional.of(KeyType.valueOf(type.trim().toUpperCase()));
                return mapping.orElse(RSA);
            } catch (Exception e) {
                return RSA;
            }
        }

        /**
         * An exact match on the signature algorithm identifier wins. Otherwise any name containing
         * "ecdsa" in any case is EC, and everything else is RSA. A null name throws.
         */
        public static KeyType lookupByAlgorithm(String signatureAlgorithmName) {
            for (var kt : KeyType.values()) {
                if (kt.signatureAlgorithm.equals(signatureAlgorithmName)) {
                    logger.info("Found signature algorithm");
                    return kt;
                }
            }

            if (signatureAlgorithmName.toLowerCase().contains("ecdsa")) {
                return EC;
            }
            
            return RSA;
        }
    }

    // These must stay equal to the KeyType signature algorithm strings, because lookupByAlgorithm
    // compares them with equals.
    public final static String ALGO_ID_SIGNATURE_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    public final static String ALGO_ID_SIGNATURE_ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    
}
