/*
 * Lists the encryption modes for serialized data. Each mode carries a display label, read through
 * getLabel, and the constants do nothing beyond holding that label.
 */
package com.veltalix.automator.datatype;

/**
 * How serialized data is encrypted. The label names the key object each type requires.
 */
public enum EncryptionType {
    NONE("None"),
    INSECURE("Insecure"),
    AES_GCM("SecretKey"),
    RSA_PRIVATE_KEY("RSA Private Key"),
    RSA_PUBLIC_KEY("RSA Public Key"),
    EC_PRIVATE_KEY("EC Private Key"),
    EC_PUBLIC_KEY("EC Public Key");

    private final String label;

    EncryptionType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
