/*
 * Immutable snapshot of one X.509 certificate's subject, issuer and validity window, tagged with
 * an automator id, the host URL it was read from and the instant it was read. It is built either
 * straight from an X509Certificate or from the Automator.SSLCertificateInfo protobuf message, and
 * converts back to that message. Every instant crosses the protobuf boundary as epoch
 * milliseconds, so anything finer than a millisecond is lost on the way out.
 */
package com.veltalix.automator.util.network;

import com.veltalix.proto.Automator;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Locale;

public record SSLCertificateInfo(
        long automatorId,
        String hostUrl,
        String subject,
        String issuer,
        Instant issuedOn,
        Instant expiresOn,
        Instant checkedOn
) {
    /**
     * A null host URL is stored as an empty string, and checkedOn is stamped with the current
     * time, so two records built from the same certificate differ only in checkedOn.
     */
    public SSLCertificateInfo(long automatorId, String _hostUrl, X509Certificate x509) {
        this(automatorId,
            _hostUrl == null ? "" : _hostUrl,
            x509.getSubjectX500Principal().getName(),
            x509.getIssuerX500Principal().getName(),
            x509.getNotBefore().toInstant(),
            x509.getNotAfter().toInstant(),
            Instant.now());
    }

    public Automator.SSLCertificateInfo toProtobuff() {
        return toProtobuff(hostUrl, Locale.US);
    }

    /**
     * Overrides only the host URL written into the message; the record's own hostUrl is left as it
     * is.
     */
    public Automator.SSLCertificateInfo toProtobuff(String url) {
        return toProtobuff(url, Locale.US);
    }

    public Automator.SSLCertificateInfo toProtobuff(String url, Locale locale) {
        // Instants are written with toEpochMilli, so an instant with sub-millisecond detail comes
        // back from fromProtobuff truncated to the millisecond.
        return Automator.SSLCertificateInfo.newBuilder()
                .setAutomatorId(automatorId)
                .setHostUrl(url)
                .setSubject(subject)
                .setIssuer(issuer)
                .setIssuedOn(issuedOn.toEpochMilli())
                .setExpiresOn(expiresOn.toEpochMilli())
                .setCheckedOn(checkedOn.toEpochMilli())
                .build();
    }

    /**
     * Inverse of toProtobuff: the millisecond fields become Instants again, and checkedOn keeps
     * the stored value instead of being restamped with the current time.
     */
    public static SSLCertificateInfo fromProtobuff(Automator.SSLCertificateInfo pb) {
        return new SSLCertificateInfo(pb.getAutomatorId(), pb.getHostUrl(), pb.getSubject(), pb.getIssuer(), Instant.ofEpochMilli(pb.getIssuedOn()), Instant.ofEpochMilli(pb.getExpiresOn()), Instant.ofEpochMilli(pb.getCheckedOn()));
    }
}
