/*
 * Maps numeric server key ids to built-in public keys: ids 1 to 6 select URL-safe Base64 RSA
 * entries and ids 7 to 17 select raw EC point entries. getPublicKey is the entry point. It checks
 * a static cache first, then decodes RSA ids through getPublicKeyBytes and RSAEncryptionUtil, and
 * hands every other id to getServerPublicEccKey. Both paths store results in the same keyMap, so
 * each id is decoded at most once per successful load. Out-of-range ids are logged and replaced
 * with the lowest id of the relevant range rather than rejected.
 */
package com.veltalix.automator.util.crypto;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**  Contains encryption-related public fields and methods */

public class KeeperEncryption {

    private static final Logger logger = LogManager.getLogger(KeeperEncryption.class);

    public static final String SAMPLE_EC_PRIVATE_KEY_ENCODED =
            "MIGTAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBHkwdwIBAQQgjn3ItoLMbAj_SZ1EziC2yztq" +
                    "7GHoldP-9jRjh5RCxWqgCgYIKoZIzj0DAQehRANCAARU1-Makxl_ZtpYj6RWl9OxcfRRV4H5" +
                    "UFsYntid34bdNztps5-CwviPOBr0SNFp_e_u2vcE7J94fBa7RP_8ge0M";

    public static final String SAMPLE_EC_PUBLIC_KEY_ENCODED =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVNfjGpMZf2baWI-kVpfTsXH0UVeB-VBbGJ7Y" +
                    "nd-G3Tc7abOfgsL4jzga9EjRaf3v7tr3BOyfeHwWu0T__IHtDA==";


    /**
     * Indexed directly by RSA key id, so ids 1 to 6 read entries 1 to 6. Entry 0 is never reached
     * through getPublicKeyBytes, because ids below 1 are clamped to 1 there.
     */
    public static final String[] PUBLIC_RSA_KEYS_ENCODED = {
            "NOT A KEY",
            "MIIBCgKCAQEA9Z_CZzxiNUz8-npqI4V10-zW3AL7-M4UQDdd_17759Xzm0MOEfHOOsOgZxxNK1DEsbyCTCE05fd3Hz1m" +
                    "n1uGjXvm5HnN2mL_3TOVxyLU6VwH9EDInnj4DNMFifs69il3KlviT3llRgPCcjF4xrF8d4SR0_N3eqS1f9CBJPNEKEH-am" +
                    "5Xb_FqAlOUoXkILF0UYxA_jNLoWBSq-1W58e4xDI0p0GuP0lN8f97HBtfB7ijbtF-VxIXtxRy-4jA49zK-CQrGmWqIm5Dz" +
                    "ZcBvUtVGZ3UXd6LeMXMJOifvuCneGC2T2uB6G2g5yD54-onmKIETyNX0LtpR1MsZmKLgru5ugwIDAQAB",

            "MIIBCgKCAQEAkOpym7xC3sSysw5DAidLoVF7JUgnvXejbieDWmEiD-DQOKxzfQqYHoFfeeix__bx3wMW3I8cAc8zwZ1JO8hy" +
                    "B2ON732JE2Zp301GAUMnAK_rBhQWmYKP_-uXSKeTJPiuaW9PVG0oRJ4MEdS-t1vIA4eDPhI1EexHaY3P2wHKoV8twcGvdW" +
                    "UZB5gxEpMbx5CuvEXptnXEJlxKou3TZu9uwJIo0pgqVLUgRpW1RSRipgutpUslBnQ72Bdbsry0KKVTlcPsudAnnWUtsMJNg" +
                    "myQbESPm-aVv-GzdVUFvWKpKkAxDpNArPMf0xt8VL2frw2LDe5_n9IMFogUiSYt156_mQIDAQAB",

            "MIIBCgKCAQEAyvxCWbLvtMRmq57oFg3mY4DWfkb1dir7b29E8UcwcKDcCsGTqoIhubU2pO46TVUXmFgC4E-Zlxt-9F-YA-MY" +
                    "7i_5GrDvySwAy4nbDhRL6Z0kz-rqUirgm9WWsP9v-X_BwzARqq83HNBuzAjf3UHgYDsKmCCarVAzRplZdT3Q5rnNiYPYSHz" +
                    "wfUhKEAyXk71UdtleD-bsMAmwnuYHLhDHiT279An_Ta93c9MTqa_Tq2Eirl_NXn1RdtbNohmMXldAH-C8uIh3Sz8erS4hZF" +
                    "SdUG1WlDsKpyRouNPQ3diorbO88wEAgpHjXkOLj63d1fYJBFG0yfu73U80aEZehQkSawIDAQAB",

            "MIIBCgKCAQEA0TVoXLpgluaqw3P011zFPSIzWhUMBqXT-Ocjy8NKjJbdrbs53eRFKk1waeB3hNn5JEKNVSNbUIe-MjacB9P3" +
                    "4iCfKtdnrdDB8JXx0nIbIPzLtcJC4HCYASpjX_TVXrU9BgeCE3NUtnIxjHDy8PCbJyAS_Pv299Q_wpLWnkkjq70ZJ2_fX-" +
                    "ObbQaZHwsWKbRZ_5sD6rLfxNACTGI_jo9-vVug6AdNq96J7nUdYV1cG-INQwJJKMcAbKQcLrml8CMPc2mmf0KQ5MbS_KSbL" +
                    "XHUF-81AsZVHfQRSuigOStQKxgSGL5osY4NrEcODbEXtkuDrKNMsZYhijKiUHBj9vvgKwIDAQAB",

            "MIIBCgKCAQEAueOWC26w-HlOLW7s88WeWkXpjxK4mkjqngIzwbjnsU9145R51HvsILvjXJNdAuueVDHj3OOt" +
                    "QjfUM6eMMLr-3kaPv68y4FNusvB49uKc5ETI0HtHmHFSn9qAZvC7dQHSpYqC2TeCus-xKeUciQ5AmSfw" +
                    "pNtwzM6Oh2TO45zAqSA-QBSk_uv9TJu0e1W1AlNmizQtHX6je-mvqZCVHkzGFSQWQ8DBL9dHjviI2mmWfL" +
                    "_egAVVhBgTFXRHg5OmJbbPoHj217Yh-kHYA8IWEAHylboH6CVBdrNL4Na0fracQVTm-nOWdM95dKk3fH-" +
                    "KJYk_SmwB47ndWACLLi5epLl9vwIDAQAB",

            "MIIBCgKCAQEA2PJRM7-4R97rHwY_zCkFA8B3llawb6gF7oAZCpxprl6KB5z2cqLAvUfEOBtnr7RIturX" +
                    "04p3ThnwaFnAR7ADVZWBGOYuAyaLzGHDI5mvs8D-NewG9vw8qRkTT7Mb8fuOHC6-_lTp9AF2OA2H4QYi" +
                    "T1vt43KbuD0Y2CCVrOTKzDMXG8msl_JvAKt4axY9RGUtBbv0NmpkBCjLZri5AaTMgjLdu8XBXCqoLx7q" +
                    "ZL-Bwiv4njw-ZAI4jIszJTdGzMtoQ0zL7LBj_TDUBI4Qhf2bZTZlUSL3xeDWOKmd8Frksw3oKyJ17oCQ" +
                    "K-EGau6EaJRGyasBXl8uOEWmYYgqOWirNwIDAQAB"
    };

    /**
     * Eleven entries, one per id from 7 to 17: id N reads entry N minus 7, so id 7 reads entry 0
     * and id 17 reads entry 10.
     */
    public static final String[] PUBLIC_ECC_KEYS_ENCODED = {
            "BK9w6TZFxE6nFNbMfIpULCup2a8xc6w2tUTABjxny7yF" +
                    "mxW0dAEojwC6j6zb5nTlmb1dAx8nwo3qF7RPYGmloRM",

            "BKnhy0obglZJK-igwthNLdknoSXRrGB-mvFRzyb_L-DK" +
                    "KefWjYdFD2888qN1ROczz4n3keYSfKz9Koj90Z6w_tQ",

            "BAsPQdCpLIGXdWNLdAwx-3J5lNqUtKbaOMV56hUj8Vzx" +
                    "E2USLHuHHuKDeno0ymJt-acxWV1xPlBfNUShhRTR77g",

            "BNYIh_Sv03nRZUUJveE8d2mxKLIDXv654UbshaItHrCJ" +
                    "hd6cT7pdZ_XwbdyxAOCWMkBb9AZ4t1XRCsM8-wkEBRg",

            "BA6uNfeYSvqagwu4TOY6wFK4JyU5C200vJna0lH4PJ-Sz" +
                    "GVXej8l9dElyQ58_ljfPs5Rq6zVVXpdDe8A7Y3WRhk",

            "BMjTIlXfohI8TDymsHxo0DqYysCy7yZGJ80WhgOBR4QU" +
                    "d6LBDA6-_318a-jCGW96zxXKMm8clDTKpE8w75KG-FY",

            "BJBDU1P1H21IwIdT2brKkPqbQR0Zl0TIHf7Bz_OO9jaN" +
                    "gIwydMkxt4GpBmkYoprZ_DHUGOrno2faB7pmTR7HhuI",

            "BJFF8j-dH7pDEw_U347w2CBM6xYM8Dk5fPPAktjib-op" +
                    "OqzvvbsER-WDHM4ONCSBf9O_obAHzCyygxmtpktDuiE",

            "BDKyWBvLbyZ-jMueORl3JwJnnEpCiZdN7yUvT0vOyjwp" +
                    "PBCDf6zfL4RWzvSkhAAFnwOni_1tQSl8dfXHbXqXsQ8",

            "BDXyZZnrl0tc2jdC5I61JjwkjK2kr7uet9tZjt8StTiJ" +
                    "TAQQmnVOYBgbtP08PWDbecxnHghx3kJ8QXq1XE68y8c",

            "BFX68cb97m9_sweGdOVavFM3j5ot6gveg6xT4BtGahfG" +
                    "hKib-zdZyO9pwvv1cBda9ahkSzo1BQ4NVXp9qRyqVGU"

    };

    /**
     * Inclusive bounds. The two ranges are adjacent, so each id from 1 to 17 falls in exactly one
     * of them, and getPublicKey chooses a path by comparing against MAX_RSA_PUBLIC_KEY_ID alone.
     */
    public static final int MIN_RSA_PUBLIC_KEY_ID = 1;
    public static final int MAX_RSA_PUBLIC_KEY_ID = 6;

    public static final int MIN_ECC_PUBLIC_KEY_ID = 7;
    public static final int MAX_ECC_PUBLIC_KEY_ID = 17;


    /**
     * URL-safe decoder, matching the dash and underscore characters used in the encoded key
     * strings.
     */
    private static final Base64.Decoder decoder = Base64.getUrlDecoder();

    public static KeyFactory rsaKeyFactory = null;
    /**
     * Cache shared by getPublicKey and getServerPublicEccKey; it only grows. RSA entries are
     * stored under the caller's id even when getPublicKeyBytes clamped it, while ECC entries are
     * stored under the clamped id.
     */
    private static final Map<Integer, PublicKey> keyMap = new HashMap<>();

    static {
        try {
            // If the lookup fails, the error is logged and rsaKeyFactory stays null instead of
            // failing class initialisation.
            rsaKeyFactory = KeyFactory.getInstance("RSA", EncryptionConstants.JCE_PROVIDER);
        } catch (NoSuchAlgorithmException ex) {
            logger.error("Exception creating RSA key factory: {}", ex.getMessage(), ex);
        }
    }


    /**
     * True for ids 1 through 6 inclusive; 0 and 7 both give false.
     */
    public static boolean isRsaKeyId(int keyId) {
        return keyId <= MAX_RSA_PUBLIC_KEY_ID && keyId >= MIN_RSA_PUBLIC_KEY_ID;
    }
    public static boolean isEcKeyId(int keyId) {
        return keyId >= MIN_ECC_PUBLIC_KEY_ID && keyId <= MAX_ECC_PUBLIC_KEY_ID;
    }

    public static PublicKey getPublicKey(int keyId) {

        PublicKey publicKey = keyMap.get(keyId);

        if (publicKey != null) {
            return publicKey;
        } else {
            byte[] publicKeyBytes = getPublicKeyBytes(keyId);

            // Every id up to 6, including zero and negatives, takes this path. getPublicKeyBytes
            // clamps those to 1, so id 0 returns RSA key 1 but is cached under 0.
            if (keyId <= MAX_RSA_PUBLIC_KEY_ID) {
                try {
                    publicKey = RSAEncryptionUtil.convertToPublicKey(publicKeyBytes);
                    keyMap.put(keyId, publicKey);
                    return publicKey;
                } catch (Exception ex) {
                    // Any conversion failure is rethrown unchecked, and nothing is cached for that
                    // id, so a later call tries again.
                    logger.error("Error creating RSA public key #{}: {}", keyId, ex.getMessage(), ex);
                    throw new RuntimeException(ex);

                }
            } else {

                try {
                    // getServerPublicEccKey does its own caching and returns null instead of
                    // throwing when decoding fails, so this path can return null. An id above 17
                    // also lands here and is clamped to 7.
                    return getServerPublicEccKey(keyId);
                } catch (Exception ex) {
                    logger.error("Error creating ECC public key #{}: {}", keyId, ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            }

        }
    }

    @SuppressWarnings("WeakerAccess")
    public static byte[] getPublicKeyBytes(int keyId) {
        // Ids outside 1 to 17 fall back to 1; for example, id 20 returns the bytes of RSA key 1
        // after an error log.
        if (keyId < MIN_RSA_PUBLIC_KEY_ID || keyId > MAX_ECC_PUBLIC_KEY_ID) {
            logger.error("Server Public Key #{} requested; the value is out of range. Returning {}.",
                    keyId, MIN_RSA_PUBLIC_KEY_ID);
            keyId = MIN_RSA_PUBLIC_KEY_ID;
        }

        if (keyId < MIN_ECC_PUBLIC_KEY_ID) {
            return decoder.decode(PUBLIC_RSA_KEYS_ENCODED[keyId]);
        } else {
            // Subtracting MIN_ECC_PUBLIC_KEY_ID turns ids 7 to 17 into array indexes 0 to 10.
            return decoder.decode(PUBLIC_ECC_KEYS_ENCODED[keyId - MIN_ECC_PUBLIC_KEY_ID]);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static ECPublicKey getServerPublicEccKey(int keyId) {
        // A narrower check than in getPublicKeyBytes: any id outside 7 to 17, including an RSA id
        // such as 3, is replaced by 7.
        if (keyId < MIN_ECC_PUBLIC_KEY_ID || keyId > MAX_ECC_PUBLIC_KEY_ID) {
            logger.error("Server ECC Public Key #{} requested; the value is out of range. Returning key {}",
                    keyId, MIN_ECC_PUBLIC_KEY_ID);
            keyId = MIN_ECC_PUBLIC_KEY_ID;
        }

        PublicKey publicKey = keyMap.get(keyId);
        if (publicKey == null) {

            try {
                publicKey = EncryptionUtil.loadPublicKeyFromRawBytes(decoder.decode(PUBLIC_ECC_KEYS_ENCODED[keyId - MIN_ECC_PUBLIC_KEY_ID]));
                keyMap.put(keyId, publicKey);

            } catch (Exception ex) {
                // The failure is logged and swallowed, leaving publicKey null and the cache
                // untouched, so the next call decodes again.
                logger.error("Error decoding server EC public key #{}: {}", keyId, ex.getMessage(), ex);
            }
        }

        if (publicKey == null) {
            logger.error("ERROR: public ecc key {} was not decoded correctly", keyId);
        }

        // Returns null when decoding failed, since casting null does not throw.
        return (ECPublicKey) publicKey;
    }

    private KeeperEncryption() {
    }
}
