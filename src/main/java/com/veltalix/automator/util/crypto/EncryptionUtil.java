package com.veltalix.automator.util.crypto;

import com.veltalix.proto.Enterprise;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.keycloak.saml.processing.core.util.XMLSignatureUtil;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.w3c.dom.Element;

public class EncryptionUtil {
	private static final Logger logger = LogManager.getLogger(EncryptionUtil.class);
	public static final SecureRandom secureRandom;
	static {

		// This is a JVM-wide system property, set once when this class is first loaded.
		System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
		String providerName = EncryptionConstants.JCE_PROVIDER_NAME;

		secureRandom = new SecureRandom();

		// draw once so the generator is seeded up front
		long ignore = secureRandom.nextInt();

		logger.info("Initialized secure random number generator");
	}

	/**
	 * Expects a DER-encoded PKCS#1 RSAPrivateKey structure, not PKCS#8; malformed input throws
	 * from the Bouncy Castle parser.
	 */
	public static RSAPrivateCrtKeySpec convertToRsaPrivateKey(byte[] privateKeyBytes) {
		RSAPrivateKey privateKey = RSAPrivateKey.getInstance(privateKeyBytes);
		return new RSAPrivateCrtKeySpec(privateKey.getModulus(), privateKey.getPublicExponent(),
				privateKey.getPrivateExponent(), privateKey.getPrime1(), privateKey.getPrime2(),
				privateKey.getExponent1(), privateKey.getExponent2(), privateKey.getCoefficient());

	}

	/**
	 * PKCS#8 variant. Any failure is logged and yields null, so callers must check for null.
	 */
	public static PrivateKey convertToRsaPrivateKey2(byte[] privateKeyBytes) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA", EncryptionConstants.JCE_PROVIDER);
			return kf.generatePrivate(spec);
		} catch (Exception ex) {
			logger.error("error converting to RSA private key", ex);
		}

		return null;
	}

	/**
	 * Utility method to convert a {@link java.security.cert.X509Certificate} to {@link X509Certificate}
	 */
	public static X509Certificate convertJavaCertificateToOpenSamlCertificate(java.security.cert.X509Certificate bcCert)
		throws CertificateEncodingException {
		X509Certificate samlCert = new X509CertificateBuilder()
			.buildObject(X509Certificate.DEFAULT_ELEMENT_NAME);
		// Uses the standard Base64 alphabet with padding over the DER encoding, unlike the
		// URL-safe encoding used elsewhere in this class.
		samlCert.setValue(Base64.getEncoder().encodeToString(bcCert.getEncoded()));
		return samlCert;
	}

	/**
	 * Generates ECC keypair using recommended curve
	 */
	public static KeyPair generateEccKeyPair() {
		return ECEncryptionUtilFIPS.generateEcKeyPair();
	}

	/**
	 * Generates ECC keypair using recommended curve
	 */
	//todo: change the method name to remove BC
	public static KeyPair generateEccKeyPairUsingBC() {
		return ECEncryptionUtilFIPS.generateEcKeyPair();
	}

	/**
	 * Zero gives an empty array; a negative count throws NegativeArraySizeException.
	 */
	public static byte[] getRandomByteArray(int numBytes) {
		byte[] result = new byte[numBytes];
		secureRandom.nextBytes(result);
		return result;
	}

	/**
	 * Loads ECC public key using recommended curve
	 */
	public static ECPublicKey loadPublicKeyFromRawBytes(byte[] rawBytes) {
		return ECEncryptionUtilFIPS.loadKeeperPublicKey(rawBytes);
	}

	/**
	 * Read multiple certificates from an X.509 certificate file.
	 *
	 * @param filename the name or path of the certificate file.
	 * @return a list of {@link java.security.cert.X509Certificate} objects.
	 */
	public static List<java.security.cert.X509Certificate> readCertificatesFromFile(String filename) {
		logger.debug("Reading certificate from {}", filename);
		List<java.security.cert.X509Certificate> certificates = new ArrayList<>();

		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// Resolved on the classpath through the system class loader, not as a file-system
			// path. A missing resource is logged and yields an empty list.
			try (InputStream is = ClassLoader.getSystemResourceAsStream(filename)) {
				if (is != null) {
					// Every PEM block is parsed and its certificates are appended in file order. A
					// parse error partway returns the certificates read before it.
					try (PemReader reader = new PemReader(new InputStreamReader(is))) {
						PemObject pemObject = reader.readPemObject();
						while (pemObject != null) {
							byte[] encodedCert = pemObject.getContent();
							var loadedCertificates = (List<? extends java.security.cert.X509Certificate>) certFactory
								.generateCertificates(new ByteArrayInputStream(encodedCert));
							certificates.addAll(loadedCertificates);
							pemObject = reader.readPemObject();
						}

					}
				} else {
					logger.error("Unable to find certificates file: {}", filename);
				}
			} catch (IOException iox) {
				logger.error("Error loading certificate file: {}", iox.getMessage(), iox);
			}
		} catch (CertificateException cex) {
			logger.error("Error loading certificate file: {}", cex.getMessage(), cex);
		}

		return certificates;
	}

	/**
	 * Converts a given {@link X509Certificate} from {@code java.security} package
	 * to PEM format. This method utilizes Bouncy Castle's {@link JcaPEMWriter} to
	 * write the certificate to a string representation in PEM format, which is
	 * commonly used to store and transmit cryptographic keys and certificates.
	 *
	 * @param certificate The X.509 certificate to convert to PEM format.
	 * @return A string representation of the certificate in PEM format.
	 * @throws IOException If there is an I/O error during the conversion
	 *                     process.
	 */
	public static String convertToPem(java.security.cert.X509Certificate certificate)
		throws IOException {
		StringWriter stringWriter = new StringWriter();
		try (JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter)) {
			pemWriter.writeObject(certificate);
		}
		return stringWriter.toString();
	}

	/**
	 * Strips the PEM headers from a certificate to get the base64 encoded content
	 */
	public static String stripPemHeaders(String pemCertificate) {
		// Splits on '\n' only. trim() below removes the trailing '\r' of CRLF lines.
		String[] lines = pemCertificate.split("\n");
		StringBuilder stripped = new StringBuilder();

		for (String line : lines) {
			if (!line.startsWith("-----BEGIN ") && !line.startsWith("-----END ")) {
				stripped.append(line.trim());
			}
		}

		return stripped.toString();
	}

	/**
	 * Decodes base64 encoded keystore bytes and reads their certificates and
	 * private keys
	 */
	public static DigitalCertificate decodeAndReadCertificateBytes(
		byte[] encodedCertificateBytes,
		String keystoreType,
		char[] keystorePassword) {
		return decodeAndReadCertificateBytes(encodedCertificateBytes,
			keystoreType, keystorePassword, false);
	}

	/**
	 * Decodes base64 encoded certificates
	 */
	public static DigitalCertificate decodeAndReadCertificateBytes(
		byte[] encodedCertificateBytes,
		String keystoreType,
		char[] keystorePassword,
		boolean minimal) {
		// Input must use the URL-safe alphabet. A '+' or '/' makes the decoder throw
		// IllegalArgumentException, which is outside the catch below and propagates.
		byte[] decodedCertBytes = Base64.getUrlDecoder().decode(encodedCertificateBytes);
		try (ByteArrayInputStream bi = new ByteArrayInputStream(decodedCertBytes);) {
			return loadKeystore(bi, keystorePassword, keystoreType, minimal);
		} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException ex) {
			logger.error("Error while decoding and parsing certificate file content", ex);
			// Load failures return a no-argument DigitalCertificate instead of throwing.
			return new DigitalCertificate();
		}
	}

	/**
	 * Reads a keystore of the given type from the provided byte array
	 */
	public static DigitalCertificate readCertificateBytes(
		byte[] certificateBytes,
		String keystoreType,
		char[] keystorePassword) {
		return readCertificateBytes(certificateBytes,
			keystoreType, keystorePassword, false);
	}

	/**
	 * Reads a keystore of the given type from the provided byte array
	 */
	public static DigitalCertificate readCertificateBytes(
		byte[] certificateBytes,
		String keystoreType,
		char[] keystorePassword,
		boolean minimal) {
		try (ByteArrayInputStream bi = new ByteArrayInputStream(certificateBytes);) {
			return loadKeystore(bi, keystorePassword, keystoreType, minimal);
		} catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException ex) {
			logger.error("Error while parsing certificate file content", ex);
			return new DigitalCertificate();
		}
	}

	/**
	 * Loads a keystore from an input stream
	 */
	public static DigitalCertificate loadKeystore(
		InputStream ksStream,
		char[] keystorePassword,
		String keystoreType,
		boolean minimal)
		throws CertificateException, KeyStoreException,
		NoSuchAlgorithmException, IOException {
		KeyStore ks = KeyStore.getInstance(keystoreType);
		// The same password unlocks the store and, in loadCertificatesFromKeystore, every key
		// entry.
		ks.load(ksStream, keystorePassword);
		return EncryptionUtil.loadCertificatesFromKeystore(ks, keystorePassword, minimal);
	}

	/**
	 * Loads {@link Certificate} and {@link PrivateKey} from a keystore
	 */
	public static DigitalCertificate loadCertificatesFromKeystore(
		KeyStore ks, char[] keystorePassword, boolean minimal)
		throws KeyStoreException, NoSuchAlgorithmException {
		List<java.security.cert.X509Certificate> certs = new ArrayList<>();
		List<PrivateKey> privateKeys = new ArrayList<>();
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
			String alias = aliases.nextElement();
			boolean privateKeyFound = false;
			try {
				// Uses the store password as the key password; an entry protected by a different
				// password lands in the catch and is skipped.
				Key privateKey = ks.getKey(alias, keystorePassword);
				if (privateKey instanceof PrivateKey) {
					privateKeys.add((PrivateKey) privateKey);
					privateKeyFound = true;
				}
			} catch (UnrecoverableKeyException ex) {
				logger.error("Unable to read the private key for alias {}", alias, ex);
			}
			// Aliases without a recoverable private key, such as trusted-certificate entries, are
			// skipped entirely, so their certificates are never collected.
			if (!privateKeyFound) {
				continue;
			}
			Certificate[] chain = ks.getCertificateChain(alias);
			if (chain != null) {
				for (Certificate cert : chain) {
					if (cert instanceof java.security.cert.X509Certificate) {
						certs.add((java.security.cert.X509Certificate) cert);
						// KeyStore chains start with the entry's own certificate, so minimal keeps
						// just that certificate and drops the CA certificates.
						if (minimal) {
							break;
						}
					}
				}
			} else {
				// Used when the entry has no chain; only an X.509 certificate is kept.
				Certificate cert = ks.getCertificate(alias);
				if (cert != null && (cert instanceof java.security.cert.X509Certificate)) {
					certs.add((java.security.cert.X509Certificate) cert);
				}
			}
		}
		return new DigitalCertificate(certs, privateKeys);
	}

	/**
	 * Decrypts the key based on the type of encryption used
	 */
	public static byte[] decryptKeyOfType(
		byte[] encryptedKey, Enterprise.EncryptedKeyType encryptionType,
		PrivateKey ecPrivateKey, Key rsaPrivateKey) throws GeneralSecurityException {
		switch (encryptionType) {
			case KT_ENCRYPTED_BY_DATA_KEY_GCM, KT_NO_KEY, UNRECOGNIZED -> throw new GeneralSecurityException(
				"Don't know how to decrypt key of type: " + encryptionType);
			case KT_ENCRYPTED_BY_PUBLIC_KEY -> {
				// encrypted data key is encrypted with the public key
				return RSAEncryptionUtil.rsaDecrypt(rsaPrivateKey, encryptedKey);
			}
			// Tries EC first, then RSA with the other key. If both fail the original EC exception
			// is rethrown.
			case KT_ENCRYPTED_BY_DATA_KEY, KT_ENCRYPTED_BY_PUBLIC_KEY_ECC -> {
				try {
					return ECEncryptionUtilFIPS.decryptWithPrivateKey(encryptedKey, ecPrivateKey);
				} catch (Exception ex) {
					// may not be an ecc key
					try {
						//try with rsa
						logger.debug("Trying RSA decryption of encrypted key");
						return RSAEncryptionUtil.rsaDecrypt(rsaPrivateKey, encryptedKey);
					} catch (Exception rsaEx) {
						logger.debug("Unable to decrypt key: [encryptedKeyLength: {} bytes]", encryptedKey.length);
						// Only an 8-byte prefix of the encrypted key is written to the log.
						if (encryptedKey.length > 8) {
							logger.debug("First 8 bytes of encrypted key: {}", Hex.toHexString(Arrays.copyOfRange(encryptedKey, 0, 8)));
						}
						throw ex;
					}
				}

			}
			// Reached by enum constants not listed in the cases above.
			default ->
				throw new GeneralSecurityException("Unknown key type: " + encryptionType.getNumber());
		}
	}

	public static byte[] getSHA256Hash(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// getBytes() default uses platform dependent encoding, do not use on client
			// side
			return digest.digest(input.getBytes());
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Checks that the keys belong together by signing and verifying a round trip. Any exception,
	 * including an algorithm unsuited to the keys, yields false.
	 */
	public static boolean validateKeyPair(PublicKey publicKey, PrivateKey privateKey, String signatureAlgorithmName,
										  byte[] dataToBeSigned) {
		try
		{
			// Create a Signature instance with a signature algorithm
			// For RSA keys, you might want to use "SHA256withRSA" for example
			Signature signature = Signature.getInstance(signatureAlgorithmName);

			// Initialize the signature with the private key
			signature.initSign(privateKey);
			// Feed the data to be signed
			signature.update(dataToBeSigned);

			// Generate and get the signature bytes
			byte[] signedData = signature.sign();

			// Now verify with the corresponding public key
			signature.initVerify(publicKey);
			// Feed the same data to verify
			signature.update(dataToBeSigned);

			// Verify the signature
			return signature.verify(signedData);
		}
		catch (Exception e)
		{
			logger.error("Error validating key pair: {}", e.getMessage(), e);
			return false;
		}
	}


	/**
	 * Creates a self-signed {@link java.security.cert.X509Certificate} object from the specified {@link KeyPair}.
	 */
	public static java.security.cert.X509Certificate createX509Certificate(KeyPair keyPair) throws CertificateException {
		try {
			Instant now = Instant.now();
			Date validityBeginDate = Date.from(now);

			// Valid from now for 365 days; issuer equals subject because the certificate is
			// self-signed.
			Date validityEndDate = Date.from(now.plus(365, ChronoUnit.DAYS));

			X500Name issuerName = new X500Name("CN=SelfSigned, O=Example");
			X500Name subjectName = new X500Name("CN=SelfSigned, O=Example");
			BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

			// Create a JcaX509v3CertificateBuilder with the required parameters
			X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
				issuerName, serial, validityBeginDate, validityEndDate,
				subjectName, keyPair.getPublic()
			);

			// Create a signer for the certificate
			ContentSigner contentSigner;
			// Any key that is not EC goes to SHA256withRSA; a key type that algorithm cannot use
			// fails here and surfaces as CertificateException.
			if (keyPair.getPrivate() instanceof ECPrivateKey) {
				// For Elliptic Curve keys, use ECDSA algorithm
				contentSigner = new JcaContentSignerBuilder("SHA256withECDSA")
					.build(keyPair.getPrivate());
			} else {
				// For RSA keys, use the standard RSA algorithm
				contentSigner = new JcaContentSignerBuilder("SHA256withRSA")
					.build(keyPair.getPrivate());
			}

			// Generate and convert the certificate to X509Certificate
			return new JcaX509CertificateConverter()
				.getCertificate(certBuilder.build(contentSigner));
		} catch (Exception ex) {
			logger.error("Error creating X509 certificate: {}", ex.getMessage(), ex);
			throw new CertificateException("Error creating X509 certificate", ex);
		}
	}

	/**
	 * Create java x509 certificate from key info element
	 */
	public static List<java.security.cert.X509Certificate> createX509CertificatesFromKeyInfo(Element keyInfo) throws MarshalException {
		return createX509CertificatesFromKeyInfo(XMLSignatureUtil.createKeyInfo(keyInfo));
	}

	/**
	 * Create java x509 certificate from KeyInfo object
	 */
	public static List<java.security.cert.X509Certificate> createX509CertificatesFromKeyInfo(KeyInfo keyInfo) {
		try {
			List<XMLStructure> contents = keyInfo.getContent();

			// Only X509Data entries contribute; other KeyInfo content such as key names or key
			// values is ignored. Stream.toList() returns an unmodifiable list.
			return contents.stream()
				.filter(elt -> elt instanceof X509Data)
				.map(obj -> ((X509Data) obj).getContent())
				.flatMap(Collection::stream)
				.filter(elt -> elt instanceof java.security.cert.X509Certificate)
				.map(obj -> (java.security.cert.X509Certificate) obj)
				.toList();
		} catch (Exception cex) {
			// Any failure reading KeyInfo content yields an empty list rather than an exception.
			logger.error("Error loading certificates from KeyInfo: {}", cex.getMessage(), cex);
			return Collections.emptyList();
		}
	}

	/**
	 * Create java x509 certificate from X509Data element
	 */
	public static List<java.security.cert.X509Certificate> convertX509DataToCertificate(X509Data x509Data)
		throws CertificateException {
		// A null argument yields an immutable empty list.
		if (x509Data != null) {
			List<java.security.cert.X509Certificate> certificates = new ArrayList<>();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (Object cert : x509Data.getContent()) {
				if (cert instanceof java.security.cert.X509Certificate) {
					java.security.cert.X509Certificate x509Certificate =
						(java.security.cert.X509Certificate) cert;
					// Each certificate is regenerated from its DER bytes through
					// CertificateFactory, so the returned objects are new instances rather than
					// the inputs.
					byte[] certValue = x509Certificate.getEncoded();
					if (certValue != null) {
						certificates.add((java.security.cert.X509Certificate) cf.generateCertificate(
							new ByteArrayInputStream(certValue)));
					}
				}
			}
			return certificates;
		}
		return Collections.emptyList();
	}
}
