package com.veltalix.automator.util.crypto;

import java.util.Base64;

/**
 * Encapsulates encryption parameters broadly grouped into 2 sections: Section
 * 1 holds encryption version, number of iterations and the salt. Section 2
 * holds encrypted data key.
 * 
 * Section 1: 20 bytes, layout 1 byte version | 3 bytes iterations | 16 bytes
 * salt. Section 2: 76 bytes encrypted data key.
 */
@SuppressWarnings("FieldCanBeLocal")
public class EncryptionParams {
    /**
     * Only this version is accepted by verify(), so parsing input written under any other version
     * fails with IllegalArgumentException.
     */
    protected static final int CURRENT_VERSION = 1;

    private static final int VERSION_OFFSET = 0; // offset from start
    private static final int VERSION_LENGTH = 1; // bytes

    /**
     * Offsets chain from the previous field: version at byte 0, iterations at bytes 1..3, salt at
     * bytes 4..19, data key from byte 20 onward.
     */
    private static final int ITERATION_COUNT_OFFSET = VERSION_OFFSET + VERSION_LENGTH; // in bytes
    private static final int INTERATION_COUNT_LENGTH = 3;

    private static final int SALT_OFFSET = ITERATION_COUNT_OFFSET + INTERATION_COUNT_LENGTH;// in bytes
    protected static final int SALT_LENGTH = 16; // in bytes

    private static final int DATA_KEY_OFFSET = SALT_OFFSET + SALT_LENGTH;

    protected int version;
    protected int iterations;
    protected byte[] salt;
    protected byte[] encryptedDataKey;

    /**
     * Returns the version. Multiple versions of encryption params could exist
     * across the code base with varying order of the params within the byte array.
     * This is to help identify the version used to encode the params so that the
     * correct version can be used to decode the byte array into its corresponding
     * parameters.
     * 
     * @return version number as an unsigned byte
     */
    public int getCurrentVersion() {
        // Returns the class constant, not the version field read from encoded bytes.
        return EncryptionParams.CURRENT_VERSION;
    }

    /**
     * Constructs this instance by parsing the passed in encoded params.
     * 
     * @param encodedBytes encoded (byte[]) parameters in the format defined by this
     *                     class
     * @throws IllegalArgumentException if the byte array contains insufficient
     *                                  information
     */
    public EncryptionParams(byte[] encodedBytes) throws IllegalArgumentException {
        if (encodedBytes == null) {
            throw new IllegalArgumentException("input must not be null");
        }

        try {
            // Masking turns the signed byte into 0..255, so 0x81 reads as 129 rather than -127.
            this.version = (encodedBytes[VERSION_OFFSET] & 0xff); // make unsigned
            // decodeIterations reads fixed indices 1..3 rather than ITERATION_COUNT_OFFSET, so
            // moving the field means changing both.
            this.iterations = decodeIterations(encodedBytes);
            this.salt = subArray(encodedBytes, SALT_OFFSET, SALT_LENGTH);
            // The data key is everything after byte 20. A 96-byte input yields the 76 bytes
            // verify() requires, and any other length is rejected there.
            this.encryptedDataKey = subArray(encodedBytes, DATA_KEY_OFFSET, encodedBytes.length - DATA_KEY_OFFSET);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Index failures from a too-short input, including an empty array at the version read,
            // surface as the declared IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        // Runs after parsing, so well-formed bytes with a wrong version or lengths are still
        // rejected.
        verify();
    }

    /**
     * Constructs a new instance of this class for current version using the passed
     * in parameters
     * 
     * @param iterations       number of iterations
     * @param salt             16 bytes salt
     * @param encryptedDataKey 76 bytes encrypted data key
     * @throws IllegalArgumentException if supplied parameters have incorrect length
     */
    public EncryptionParams(int iterations, byte[] salt, byte[] encryptedDataKey) {
        this(CURRENT_VERSION, iterations, salt, encryptedDataKey);
    }

    /**
     * Constructs a new instance of this class for the passed in version using the
     * passed in parameters
     * 
     * @param version          Version
     * @param iterations       number of iterations
     * @param salt             16 bytes salt
     * @param encryptedDataKey 76 bytes encrypted data key
     * @throws IllegalArgumentException if supplied parameters have incorrect length
     */
    public EncryptionParams(int version, int iterations, byte[] salt, byte[] encryptedDataKey)
            throws IllegalArgumentException {
        this.version = version;
        this.salt = salt;
        this.iterations = iterations;
        this.encryptedDataKey = encryptedDataKey;
        verify();
    }

    /**
     * Verifies that the parameters are valid
     * 
     * @throws IllegalArgumentException if any parameter is out of bounds
     */
    protected void verify() {
        if (version != CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported version: " + version);
        }
        // 0x00ffffff = 16,777,215 is the largest count the 3-byte field holds; anything larger
        // would lose its top byte in encodeIterations.
        if (iterations > 0x00ffffff) {
            throw new IllegalArgumentException("Number of iterations is high to fit in 3 bytes: " + iterations);
        }
        if (salt == null) {
            throw new IllegalArgumentException("salt cannot be null");
        }
        if (salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException("Salt is incorrect length: " + salt.length + " bytes");
        }
        if (encryptedDataKey == null) {
            throw new IllegalArgumentException("encryptedDataKey cannot be null");
        }
        // 20 header bytes plus this 76-byte key mean a verified instance encodes to exactly 96
        // bytes.
        if (encryptedDataKey.length != EncryptionConstants.ENCRYPTED_DATA_KEY_LENGTH) {
            throw new IllegalArgumentException(
                    "encryptedDataKey is incorrect length: " + encryptedDataKey.length + " bytes");
        }
    }

    private static int decodeIterations(byte[] array) {
        // Big-endian: bytes 0x01 0x86 0xA0 decode to 100000.
        return ((array[1] & 0xff) << 16) | ((array[2] & 0xff) << 8) | (array[3] & 0xff);
    }

    /**
     * Writes only the low three bytes, big-endian, mirroring decodeIterations: 100000 becomes 0x01
     * 0x86 0xA0.
     */
    private static void encodeIterations(int iterations, byte[] array) {
        array[3] = (byte) iterations;
        array[2] = (byte) (iterations >> 8);
        array[1] = (byte) (iterations >> 16);
    }

    private byte[] subArray(byte[] paramBytes, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(paramBytes, offset, result, 0, length);
        return result;
    }

    /**
     * Returns the number of Iterations encoded in these parameters
     * 
     * @return number of iterations
     */
    public int getIterations() {
        return iterations;
    }

    /**
     * Returns a byte array containing the salt encoded in these parameters
     * 
     * @return byte[] containing the salt
     */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * Returns the byte array using the encoding format defined by this class
     * version
     * 
     * @return byte array that represents this parameters object
     */
    public byte[] getEncoded() {
        byte[] encodedParams = new byte[DATA_KEY_OFFSET + encryptedDataKey.length];
        encodedParams[VERSION_OFFSET] = (byte) (version);
        encodeIterations(iterations, encodedParams);
        System.arraycopy(salt, 0, encodedParams, SALT_OFFSET, salt.length);
        System.arraycopy(encryptedDataKey, 0, encodedParams, DATA_KEY_OFFSET, encryptedDataKey.length);
        return encodedParams;
    }

    /**
     * Returns the byte array using a base 64 Keeper encoding (base 64 without =
     * padding, replace + with -, replace / with _) as String
     * 
     * @return String that represents the encoded parameters
     */
    public String getEncodedAsBase64() {
        // URL-safe alphabet without '=' padding; the 96-byte encoding becomes 128 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(getEncoded());
    }

    /**
     * Get the encryptedDataKey
     * 
     * @return byte[] containing the encryptedDataKey
     */
    public byte[] getEncryptedDataKey() {
        return encryptedDataKey;
    }
}
