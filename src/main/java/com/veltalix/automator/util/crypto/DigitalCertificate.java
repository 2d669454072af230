/*
 * Holds a list of X.509 certificates and a list of private keys. The lists are stored and returned
 * as given, so callers share them and can change them.
 */
package com.veltalix.automator.util.crypto;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DigitalCertificate {
    private final static Logger logger = LogManager.getLogger(DigitalCertificate.class);

    @Nonnull
    private final List<X509Certificate> certificates;

    @Nonnull
    private final List<PrivateKey> privateKeys;

    public DigitalCertificate() {
        certificates = new ArrayList<>();
        privateKeys = new ArrayList<>();
    }

    public DigitalCertificate(@Nonnull List<X509Certificate> certificates, @Nonnull List<PrivateKey> privateKeys) {
        this.certificates = certificates;
        this.privateKeys = privateKeys;
    }

    @Nonnull
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Copies into a new list typed as the general Certificate, so changes to it do not reach the
     * stored list.
     */
    @Nonnull
    public List<Certificate> getPlainCertificates() {
        return new ArrayList<>(certificates);
    }

    @Nonnull
    public List<PrivateKey> getPrivateKeys() {
        return privateKeys;
    }

    /**
     * True only when both lists are empty, so a holder with keys but no certificates is not empty.
     */
    public boolean isEmpty(){
        return certificates.isEmpty() && privateKeys.isEmpty();
    }
}
