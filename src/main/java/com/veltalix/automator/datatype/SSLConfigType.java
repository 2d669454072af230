/*
 * Lists the HTTPS modes and parses the SSL_MODE setting text into one of them. SSL_NOT_SET is the
 * answer for anything that is not recognized, so callers never get null.
 */
package com.veltalix.automator.datatype;

/**
 * How the server provides HTTPS. Stored configurations are Java-serialized, so the constant names
 * must not change.
 */
public enum SSLConfigType {
    SSL_NONE("none"),
    SSL_SELF_SIGNED("self-signed"),
    SSL_PROVIDED("certificate"),
    /** No mode was given; the server chooses one at startup. */
    SSL_NOT_SET("");

    private final String label;

    SSLConfigType(String label) {
        this.label = label;
    }

    /**
     * Parses an SSL_MODE setting: a label ("none", "self-signed", "certificate") or a constant
     * name (e.g. "SSL_NONE"), ignoring case and surrounding blanks.
     *
     * @param label the setting value, may be null
     * @return the matching type, or SSL_NOT_SET for null, blank or unknown text (never null)
     */
    public static SSLConfigType fromLabel(String label) {
        if (label == null || label.isBlank()) {
            return SSL_NOT_SET;
        }
        // Trimming first lets " Self-Signed " match; whitespace-only text was already handled by
        // isBlank above.
        String text = label.trim();
        for (SSLConfigType type : values()) {
            // Each constant is tried by label and by name, so "CERTIFICATE" matches SSL_PROVIDED
            // through its label. SSL_NOT_SET's empty label never matches, because text is never
            // empty at this point.
            if (type.label.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return SSL_NOT_SET;
    }
}
