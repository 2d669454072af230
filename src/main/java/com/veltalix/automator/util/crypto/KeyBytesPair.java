/*
 * Pairs a public and a private key byte array; the final fields hold the caller's arrays as given.
 */
package com.veltalix.automator.util.crypto;

/**
 *  Holds public / private key byte arrays
 */
public class KeyBytesPair {
        public final byte [] publicKey;
        public final byte [] privateKey;

        public KeyBytesPair(byte[] publicKey, byte[] privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }
