/*
 * Creates self-signed keystores, tightens a Jetty server SSL factory, reads and reports the
 * certificate a remote HTTPS host presents, and checks that a relative path stays inside a working
 * directory. The RSA keystore is built here with Bouncy Castle, while the ECDSA one takes its key
 * pair and certificate from ECC_FIPS and ECEncryptionUtilFIPS; both use the same alias and empty
 * passwords. inspectCertificateAtUrl connects to the host, takes the first X.509 certificate it
 * presents and wraps it through inspectCertificate into an SSLCertificateInfo, which toString then
 * renders as text with the days left until expiry. The class keeps no instance state beyond a
 * static logger and formatter, so its methods can be called in any order.
 */
package com.veltalix.automator.util.network;

import com.google.inject.Inject;
import com.veltalix.automator.util.TimeUtil;
import com.veltalix.automator.util.crypto.ECC_FIPS;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SSLUtil {
	private static final Logger logger = LogManager.getLogger(SSLUtil.class);
	/**
	 * The pattern puts the day-of-week abbreviation first and ends with a literal UTC suffix;
	 * callers convert instants to UTC and apply withLocale, so the day name follows the requested
	 * locale.
	 */
	public static final DateTimeFormatter UTC_TIME_FORMATTER = DateTimeFormatter.ofPattern("E yyyy-MM-dd HH:mm:ss' UTC'");

	@Inject
	public SSLUtil() {
	}

	@Deprecated
	public void createSelfSignedSSLUsingRSA(String absoluteFileName) throws Exception {
		// Uses the local machine's host name as the certificate CN and passes the file name
		// through, so the keystore is written to disk whenever it is non-null.
		String hostName = InetAddress.getLocalHost().getHostName();
		createSelfSignedSSLUsingRSA(hostName, absoluteFileName);
	}

	/**
	 * Create self-signed keystore in RSA format
	 * @param hostname the certificate host name
	 * @param fileName name of the keystore file
	 * @return the keystore holding the generated key and certificate
	 * @throws Exception if the key or certificate cannot be created or stored
	 */
	@Deprecated
	public KeyStore createSelfSignedSSLUsingRSA(String hostname, String fileName) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(EncryptionConstants.RSA_KEY_SIZE);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		// Generate a self-signed certificate, valid for about 50 years
		Instant now = Instant.now();
		Date notBefore = Date.from(now);
		Date notAfter = Date.from(now.plus(Duration.ofDays(18262)));

		// The new private key signs its own certificate, which is why the same name is used as
		// both issuer and subject below.
		ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
		// hostname is concatenated into the distinguished name unescaped, so a comma or equals
		// sign in it is parsed as extra name parts by X500Name.
		String dn = "CN=" + hostname + ", OU=Automator, O=Keeper, L=Chicago, ST=IL, C=US";
		X500Name x500Name = new X500Name(dn);
		SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

		// The subject key identifier is a SHA-1 digest of the public key info, computed through
		// the configured JCE provider.
		DigestCalculator subjectDigCalc = new JcaDigestCalculatorProviderBuilder().setProvider(EncryptionConstants.JCE_PROVIDER).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		SubjectKeyIdentifier subjectKeyIdentifier = new X509ExtensionUtils(subjectDigCalc).createSubjectKeyIdentifier(subjectPublicKeyInfo);

		// The authority key identifier is derived from the same public key, since the certificate
		// is its own issuer; it therefore carries the same key id as the subject key identifier.
		SubjectPublicKeyInfo authPublicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
		DigestCalculator authDigCalc = new JcaDigestCalculatorProviderBuilder().setProvider(EncryptionConstants.JCE_PROVIDER).build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		AuthorityKeyIdentifier authorityKeyIdentifier = new X509ExtensionUtils(authDigCalc).createAuthorityKeyIdentifier(authPublicKeyInfo);

		// The serial number is the creation time in epoch milliseconds, so two certificates made
		// in the same millisecond share a serial; basic constraints are marked critical and flag
		// the certificate as a CA.
		X509v3CertificateBuilder certificateBuilder =
				new JcaX509v3CertificateBuilder(x500Name, BigInteger.valueOf(now.toEpochMilli()), notBefore, notAfter, x500Name, keyPair.getPublic())
					.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier)
					.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier)
					.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

		// Turns the Bouncy Castle certificate holder into a JCA X509Certificate so it can go into
		// a standard KeyStore.
		X509Certificate cert = new JcaX509CertificateConverter().setProvider(EncryptionConstants.JCE_PROVIDER).getCertificate(certificateBuilder.build(contentSigner));

		KeyStore keyStore = KeyStore.getInstance("JKS");
		// load(null, null) initialises an empty in-memory keystore; setKeyEntry throws
		// KeyStoreException on a keystore that was never loaded.
		keyStore.load(null, null);
		// Alias "self" with an empty key password; the keystore file is saved with an empty
		// password too, so readers must supply empty passwords for both.
		keyStore.setKeyEntry("self", keyPair.getPrivate(), "".toCharArray(), new Certificate[]{cert});

		// store
		if (fileName != null) {
			logger.info("Storing self-signed cert at {}", fileName);
			File file = new File(fileName);
			// FileOutputStream truncates any existing file at this path, so an earlier keystore
			// there is replaced.
			keyStore.store(new FileOutputStream(file), "".toCharArray());
		}
		return keyStore;
	}

    /**
     * Must run on Jetty's server factory before it starts: it turns off renegotiation, excludes
     * SSL and TLS 1.0 and 1.1 so only newer protocols remain, then removes cipher suites first by
     * exact name and then by pattern.
     */
    public void enableHighSSLSecurity(SslContextFactory.Server sslContextFactory) {
		sslContextFactory.setRenegotiationAllowed(false);
		sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1");
		sslContextFactory.addExcludeCipherSuites(
				"SSL_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_RSA_WITH_DES_CBC_SHA",
				"SSL_DHE_DSS_WITH_DES_CBC_SHA",
				"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
				"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
				"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC",
				"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
				"TLS_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_RSA_WITH_AES_128_GCM_SHA256",
				"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
				"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
				"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
				"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
				"TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
				"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
				"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
				"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
				"TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
				"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
				"TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
				"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
				"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
				"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
				"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
				"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
				"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
				"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
				"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
				"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
				"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
				"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
				"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
				"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
				"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
				"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
				"TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
				"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
				"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
				"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
				"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
				"TLS_RSA_WITH_AES_128_CBC_SHA",
				"TLS_RSA_WITH_AES_128_CBC_SHA256",
				"TLS_RSA_WITH_AES_256_CBC_SHA",
				"TLS_RSA_WITH_AES_256_CBC_SHA256"
				);
		// Jetty treats these entries as regular expressions: they drop every DHE or EDH suite,
		// every suite ending in MD5, SHA or SHA1 (for example TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA)
		// and every suite with plain RSA key exchange, so many names in the list above are matched
		// twice.
		sslContextFactory.addExcludeCipherSuites(
				"TLS_DHE.*", "TLS_EDH.*",
				"^.*_(MD5|SHA|SHA1)$",
				"^TLS_RSA_.*$");
    }

	/**
	 * Builds the same keystore layout as the RSA variant, alias "self" with empty passwords, but
	 * any failure is logged and turned into a null return instead of an exception, so callers must
	 * check for null.
	 */
	public KeyStore createSelfSignedSSLUsingECDSA(String hostname, String fileName) {
		try {
			KeyPair keyPair = ECC_FIPS.generateECDSAKeyPair();
			X509Certificate x509Certificate = ECEncryptionUtilFIPS.generateSelfSignedCertificateUsingECDSA(keyPair);

			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(null, null);
			keyStore.setKeyEntry("self", keyPair.getPrivate(), "".toCharArray(), new Certificate[]{x509Certificate});

			// Store the keyStore
			if (fileName != null) {
				logger.info("Storing self-signed cert at {}", fileName);
				File file = new File(fileName);
				keyStore.store(new FileOutputStream(file), "".toCharArray());
			}

			return keyStore;
		} catch (Exception ex) {
			logger.error("Error creating self-signed SSL using ECDSA: {}", ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * A null certificate gives an empty Optional rather than an exception; otherwise the
	 * certificate is wrapped with the given id and URL.
	 */
	public Optional<SSLCertificateInfo> inspectCertificate(long automatorId, String hostUrl, X509Certificate x509Certificate) {
		if (x509Certificate == null) {
			return Optional.empty();
		}

		return Optional.of(new SSLCertificateInfo(automatorId, hostUrl, x509Certificate));
	}

	public Optional<SSLCertificateInfo> inspectCertificateAtUrl(String httpsUrl) {
		// Uses automator id 0 for lookups that are not tied to an automator.
		return inspectCertificateAtUrl(0, httpsUrl);
	}

	public Optional<SSLCertificateInfo> inspectCertificateAtUrl(long automatorId, String httpsUrl) {
		if (httpsUrl == null || !httpsUrl.toLowerCase().startsWith("https:")) {
			logger.debug("Invalid HTTPS URL: {}", httpsUrl);
			return Optional.empty();
		}

		try {
			URL url = new URL(httpsUrl);
			// The cast holds because the scheme was checked above; the connection uses the JVM's
			// default SSL socket factory and host name verifier, so a chain they reject ends in an
			// exception and an empty result.
			HttpsURLConnection sslConnection = (HttpsURLConnection) url.openConnection();
			sslConnection.connect();

			// The certificates are read before disconnect, and the loop returns the first X.509
			// entry in the array, which is the server's own certificate ahead of any chain.
			Certificate[] certs = sslConnection.getServerCertificates();
			sslConnection.disconnect();

			for (Certificate cert : certs) {
				if (cert instanceof X509Certificate x509) {
					return inspectCertificate(automatorId, httpsUrl, x509);
				}
			}
		} catch (MalformedURLException exUrl) {
			logger.debug("Malformed URL: {}", httpsUrl);
		} catch (UnknownHostException exHost) {
			logger.debug("Unknown host: {}", httpsUrl);
		} catch (SocketException exSocket) {
			logger.debug("Unable to contact host: {}", httpsUrl);
		} catch (SSLPeerUnverifiedException exPeer) {
			logger.debug("Host does not use SSL certificates: {}", httpsUrl);
		} catch (SSLHandshakeException exSSL) {
			// A message starting with either PKIX phrase means the chain could not be built to a
			// trusted root and is logged with the message only; any other handshake failure logs
			// the full stack trace.
			String errMsg = exSSL.getMessage();
			if (errMsg == null
					|| !(errMsg.startsWith("PKIX path building failed") ||
					errMsg.startsWith("unable to find valid certification path"))) {
				logger.debug("SSL handshake failed for {}", httpsUrl, exSSL);
			} else {
				logger.debug("SSL certificate validation failed for {}: {}", httpsUrl, errMsg);
			}
		} catch (Exception exGeneral) {
			// Any other failure is logged at debug level with its message only and also ends in an
			// empty Optional.
			logger.debug("Error inspecting certificate at {}: {}", httpsUrl, exGeneral.getMessage());
		}

		// Reached after every caught failure, or when the server presents no X.509 certificate at
		// all.
		return Optional.empty();
	}

	public String toString(SSLCertificateInfo certificateInfo, Locale locale) {
		return toString(certificateInfo.hostUrl(), certificateInfo, locale);
	}

	public String toString(String url, SSLCertificateInfo certificateInfo, Locale locale) {
		// A negative count means the certificate has already expired and selects the "expired ...
		// ago" wording below.
		int daysUntilExpiration = TimeUtil.daysUntilExpires(certificateInfo);
		// A null url falls back to the URL stored in the record.
		if (url == null) {
			url = certificateInfo.hostUrl();
		}
		// Worked wording: 1 gives "expires in 1 day.", 0 gives "expires in 0 days." and -3 gives
		// "expired 3 days ago."; the text block starts with a blank line and ends with a newline,
		// and all three instants are shown in UTC.
		return String.format("""

				The certificate for %s %s
				  subject:    %s
				  issued by:  %s
				  issued on:  %s
				  expires on: %s
				  checked on: %s
				""",
				url,
				daysUntilExpiration >= 0
						? String.format("expires in %d day%s.", daysUntilExpiration, daysUntilExpiration == 1 ? "" : "s")
						: String.format("expired %d day%s ago.", -daysUntilExpiration, daysUntilExpiration == -1 ? "" : "s"),
				certificateInfo.subject(),
				certificateInfo.issuer(),
				certificateInfo.issuedOn().atZone(ZoneOffset.UTC).format(UTC_TIME_FORMATTER.withLocale(locale)),
				certificateInfo.expiresOn().atZone(ZoneOffset.UTC).format(UTC_TIME_FORMATTER.withLocale(locale)),
				certificateInfo.checkedOn().atZone(ZoneOffset.UTC).format(UTC_TIME_FORMATTER.withLocale(locale)));
	}

	/**
	 * Verify that a candidate path resolved against a working directory does not
	 * escape that directory (path traversal protection).
	 *
	 * Both the working directory and the resolved target are canonicalized using
	 * {@link File#getCanonicalPath()} to resolve symbolic links (e.g. macOS
	 * {@code /var} to {@code /private/var}) before comparison.
	 *
	 * @param workingDir the base working directory
	 * @param candidate  the candidate file name or relative path
	 * @return true if the candidate resolves to a path within the working directory
	 */
	public static boolean isPathWithinWorkingDirectory(String workingDir, String candidate) {
		try {
			// Canonical forms resolve ".", ".." and symbolic links, so with base /work the
			// candidate "../etc/x" becomes /etc/x and is rejected.
			String canonicalBase = new File(workingDir).getCanonicalPath();
			String canonicalTarget = new File(workingDir, candidate).getCanonicalPath();
			// Appending the separator stops sibling prefixes from matching: base /work accepts
			// /work/a but rejects /workspace/a, while "." resolves to the base itself and is
			// accepted.
			return canonicalTarget.equals(canonicalBase)
					|| canonicalTarget.startsWith(canonicalBase + File.separator);
		} catch (IOException ex) {
			// A path that cannot be canonicalized counts as outside, so callers that rely on this
			// check reject it.
			logger.warn("Cannot canonicalize path, treating as outside working directory: {}", candidate);
			return false;
		}
	}
}
