/*
 * Holds the settings, keys, SSL material, SAML attribute mappings and running counters of one
 * device approval configuration, where an automator id of 0 marks the master configuration.
 * Non-master instances fall back to the master, fetched through ConfigurationManager, for the
 * digital certificate, the certificate filename and null SSL passwords. Setters for SSL settings
 * still apply their value on a non-master but log a debug warning. Key material is stored as
 * serializable bytes and parsed lazily into transient key objects, which are rebuilt on first
 * access after deserialization. Every increment method is synchronized, and the response builders
 * turn this state into protobuf messages, optionally attaching the persisted state encrypted under
 * the master key.
 */
package com.veltalix.automator.deviceapproval;

import com.google.protobuf.ByteString;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.EncryptionType;
import com.veltalix.automator.datatype.IDPType;
import com.veltalix.automator.datatype.SSLConfigType;
import com.veltalix.automator.deviceapproval.saml.IdentityProviderMetadata;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.TimeUtil;
import com.veltalix.automator.util.crypto.AesEncryptionUtil;
import com.veltalix.automator.util.crypto.DigitalCertificate;
import com.veltalix.automator.util.crypto.ECEncryptionUtilFIPS;
import com.veltalix.automator.util.crypto.EncryptionConstants;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.ip.IpAddressRangeList;
import com.veltalix.automator.util.network.SSLUtil;
import com.veltalix.proto.Automator.AutomatorResponse;
import com.veltalix.proto.Automator.AutomatorSkill;
import com.veltalix.proto.Automator.AutomatorState;
import com.veltalix.proto.Automator.CertificateFormat;
import com.veltalix.proto.Automator.NotInitializedResponse;
import com.veltalix.proto.Automator.SkillType;
import com.veltalix.proto.Automator.StatusResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;

/**
 * Configuration data for one device approval skill
 * The SSL cert and related params are meant to be stored only in the master configuration;
 * setting them for any other configuration logs a warning.
 */
public class Configuration implements Serializable
{
	/**
	 * Java reads a serialized instance back only when this value matches the stream, so changing
	 * it makes stored configurations of this class fail to deserialize.
	 */
	@Serial
	private static final long serialVersionUID = 3L;
	private static final Logger logger = LogManager.getLogger(Configuration.class);
	public static final String TITLE = "Keeper Automator";
	/**
	 * Version and build are non-transient instance fields rather than constants, so each
	 * serialized configuration carries its own values.
	 */
	public String VERSION = "0.0.1";
	public String BUILD = "614";
    public static final String DOCKER_HOST = "0.0.0.0";

	/**
	 * Resolved together with the working directory by ConfigurationManager when getEncryptionKey
	 * loads or stores the AES key.
	 */
	public String ENCRYPTION_KEY_FILE = "/config/encryption.key";

	private String automatorHost = DEFAULT_AUTOMATOR_HOST;
	private int automatorPort = DEFAULT_AUTOMATOR_PORT;
	private SSLConfigType sslMode = SSLConfigType.SSL_PROVIDED;
	/**
	 * Starts false; setIsTesting switches host and port to the testing defaults when given true,
	 * and leaves them as they are when given false.
	 */
	private boolean IS_TESTING = DEFAULT_AUTOMATOR_DEBUG;
	/**
	 * Raw metadata text, kept alongside the parsed object so that equals and showDiff can compare
	 * configurations by text.
	 */
	private String idpMetadataString = "";
	private IdentityProviderMetadata idpMetadata;
	private byte[] idpSigningCertificateBytes = null;
	private String workingDirectory;
	/**
	 * Filled lazily by getEncryptionKey; unlike the parsed private keys it is not marked
	 * transient, so it is written out with the object.
	 */
	private SecretKey encryptionKey = null;
	/**
	 * Raw certificate bytes as given to setSslCertificate, kept without parsing.
	 */
	private byte[] sslCertificateBytes = null;
	private String sslCertificateFilename = "";
	/**
	 * Both passwords start as the empty default, so the master fallback and file loading in the
	 * getters run only when a field is null, which the setters here never produce.
	 */
	private String sslFilePassword = DEFAULT_SSL_PASSWORD;
	private String sslKeyPassword = DEFAULT_SSL_PASSWORD;
	private String ssoEntityId = "";
	private boolean isEnabled = true;
	private boolean isInitialized = false;
	private long initializedTimestamp = 0L;
	private long updatedTimestamp = 0L;
	private long enabledTimestamp = System.currentTimeMillis();
	/**
	 * Epoch milliseconds of the earliest certificate expiry; 0 means no certificate, which
	 * getShortStatus prints as no SSL cert.
	 */
	private long sslCertificateExpiration = 0L;
	private long numberOfDevicesApproved = 0L;
	private long numberOfDevicesDenied = 0L;
	private long numberOfTeamsApproved = 0L;
	private long numberOfTeamsDenied = 0L;
	private long numberOfTeamMembershipsApproved = 0L;
	private long numberOfTeamMembershipsDenied = 0L;
	private long numberOfErrors = 0L;
	private String samlEmailMapping = "";
	private String samlFirstnameMapping  = "";
	private String samlLastnameMapping = "";
	private byte[] enterpriseDataKey = null;
	/**
	 * A fresh instance starts with a non-zero id and so behaves as a non-master until
	 * setAutomatorId(0) is called.
	 */
	private long automatorId = 614L;
	/**
	 * Serialized forms of the enterprise private keys; isCryptoSetup treats the presence of either
	 * as crypto being done.
	 */
	private byte[] ecEnterprisePrivateKeyBytes = null;
	private byte[] rsaEnterprisePrivateKeyBytes = null;
	private boolean persistState = DEFAULT_PERSIST_STATE;
	private boolean disableSniCheck = DEFAULT_DISABLE_SNI_CHECK;
	private boolean enableRateLimits = true;
	/**
	 * Never handed out empty by getSkills, which adds a device approval skill when the set is
	 * empty.
	 */
	private Set<AutomatorSkill> skills = new HashSet<>();
	/**
	 * Both lists feed ipAddressIsAllowed; fullReset clears them in place instead of replacing
	 * them.
	 */
	private IpAddressRangeList ipAddressesToAllow = new IpAddressRangeList();
	private IpAddressRangeList ipAddressesToDeny = new IpAddressRangeList();
	private byte[] enterpriseTreeKeyBytes = null;

	/**
	 * Builds a new configuration from an older-format one, taking the working directory from the
	 * master configuration rather than the old instance. SSL mode, certificate, filename,
	 * expiration and passwords are copied only when the old id is 0, since only the master keeps
	 * them. Passwords go through the raw setters so no path check or file read happens. The RSA
	 * key is copied by re-encoding the old parsed key, so nothing is copied when neither decoding
	 * in getRsaEnterprisePrivateKey succeeded on the old instance.
	 */
	public static Configuration copyFromOldConfiguration(Configuration oldConfig) {
		logger.debug("Updating old v1 configuration {} to new v2 format", oldConfig.getAutomatorId());
		Configuration newConfig = new Configuration(oldConfig.getIdpMetadata(),
				ConfigurationManager.getMasterConfiguration().getWorkingDirectory(), oldConfig.isTesting());
		boolean isMasterConfig = (oldConfig.getAutomatorId() == 0L);

		// The id is set before the SSL setters below because they check it; a new instance starts
		// non-zero, so copying 0 first keeps the master copy from logging non-master warnings.
		newConfig.setAutomatorId(oldConfig.getAutomatorId());
		// The constructor may already have put in the testing host and port; the old values
		// overwrite them, except that a null old host leaves the constructor's choice in place.
		if (oldConfig.getAutomatorHost() != null) {
			newConfig.setAutomatorHost(oldConfig.getAutomatorHost());
		}
		newConfig.setAutomatorPort(oldConfig.getAutomatorPort());
		if (isMasterConfig) {
			newConfig.setSslMode(oldConfig.getSslMode());
			// setSslCertificate also runs persistCertificate, which fills a blank filename with
			// the default path; the next step then overwrites it with the old filename.
			newConfig.setSslCertificate(oldConfig.getSslCertificateBytes());
			newConfig.setSslCertificateFilename(oldConfig.getSslCertificateFilename());
			newConfig.setSslCertificateExpiration(oldConfig.getSslCertificateExpiration());
		}
		newConfig.setSsoEntityId(oldConfig.getSsoEntityId());
		newConfig.setEnabled(oldConfig.isEnabled());
		newConfig.setInitialized(oldConfig.isInitialized());
		newConfig.setInitializedTimestamp(oldConfig.getInitializedTimestamp());
		newConfig.setUpdatedTimestamp(oldConfig.getUpdatedTimestamp());
		newConfig.setEnabledTimestamp(oldConfig.getEnabledTimestamp());
		newConfig.setNumberOfDevicesApproved(oldConfig.getNumberOfDevicesApproved());
		newConfig.setNumberOfDevicesDenied(oldConfig.getNumberOfDevicesDenied());
		newConfig.setNumberOfTeamsApproved(oldConfig.getNumberOfTeamsApproved());
		newConfig.setNumberOfTeamsDenied(oldConfig.getNumberOfTeamsDenied());
		newConfig.setNumberOfTeamMembershipsApproved(oldConfig.getNumberOfTeamMembershipsApproved());
		newConfig.setNumberOfTeamMembershipsDenied(oldConfig.getNumberOfTeamMembershipsDenied());
		newConfig.setNumberOfErrors(oldConfig.getNumberOfErrors());
		newConfig.setSamlEmailMapping(oldConfig.getSamlEmailMapping());
		newConfig.setSamlFirstnameMapping(oldConfig.getSamlFirstnameMapping());
		newConfig.setSamlLastnameMapping(oldConfig.getSamlLastnameMapping());
		newConfig.setEnterpriseDataKey(oldConfig.getEnterpriseDataKey());
		newConfig.setPersistState(oldConfig.isPersistingState());
		newConfig.setDisableSniCheck(oldConfig.isDisableSniCheck());
		newConfig.setEnableRateLimits(oldConfig.isEnableRateLimits());
		newConfig.setSkills(oldConfig.getSkills());
		newConfig.setIpAddressesToAllow(oldConfig.getIpAddressesToAllow());
		newConfig.setIpAddressesToDeny(oldConfig.getIpAddressesToDeny());
		// The key pair and digital certificate are transient, so these copy whatever the old
		// instance holds in memory; a null pair is regenerated later by whichever encryption key
		// getter runs first.
		newConfig.setEncryptionKeyPairEC(oldConfig.getEncryptionKeyPairEC());
		newConfig.setDigitalCertificate(oldConfig.getDigitalCertificate());
		newConfig.setEncryptionKeyPairEC(oldConfig.getEncryptionKeyPairEC());

		// #SENSITIVE These set the passwords without validation, which is needed in case the certificate and
		// passwords themselves are invalid.
		if (isMasterConfig && oldConfig.getSslFilePassword() != null) {
			newConfig.setSslFilePasswordRaw(oldConfig.getSslFilePassword());
		}
		if (isMasterConfig && oldConfig.getSslKeyPassword(false) != null) {
			newConfig.setSslKeyPasswordRaw(oldConfig.getSslKeyPassword(false));
		}

		// Copied only when present; the setter parses the bytes at once through
		// getEcEnterprisePrivateKey.
		if (oldConfig.getEcEnterprisePrivateKeyBytes() != null) {
			newConfig.setEcEnterprisePrivateKeyBytes(oldConfig.getEcEnterprisePrivateKeyBytes());
		}
		if (oldConfig.getRsaEnterprisePrivateKey() != null) {
			newConfig.setRsaEnterprisePrivateKeyBytes(oldConfig.getRsaEnterprisePrivateKey().getEncoded());
		}
		return newConfig;
	}

	public String getAutomatorHost() {
		return automatorHost;
	}

	public Configuration setAutomatorHost(String newValue) {
		automatorHost = newValue;
		return this;
	}

	public int getAutomatorPort() {
		return automatorPort;
	}

	public Configuration setAutomatorPort(int newValue) {
		automatorPort = newValue;
		return this;
	}

	/**
	 * Returns this so calls can be chained, like most setters here.
	 */
	public Configuration setIsTesting(boolean newValue)
	{
		IS_TESTING = newValue;
		if (IS_TESTING) {
			automatorHost = DEFAULT_AUTOMATOR_HOST_FOR_TESTING;
			automatorPort = DEFAULT_AUTOMATOR_PORT_FOR_TESTING;
		}
		return this;
	}

	public boolean isTesting() {
		return IS_TESTING;
	}
	public boolean isPersistingState() { return persistState; }
	public void setPersistState(boolean newValue) { persistState = newValue; }
	public boolean isDisableSniCheck() { return disableSniCheck; }
	public void setDisableSniCheck(boolean newValue) { disableSniCheck = newValue; }
	public boolean isEnableRateLimits() { return enableRateLimits; }
	public void setEnableRateLimits(boolean newValue) { enableRateLimits = newValue; }

	/**
	 * Field initializers run before this body, so host, port, flags and the EC key pair already
	 * hold their defaults; metadata may be null, in which case getIdpMetadata later creates an
	 * empty one.
	 */
	public Configuration(IdentityProviderMetadata idpMetadata, String workingDirectory)
	{
		this.idpMetadata = idpMetadata;
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Applies the testing flag after the plain constructor, so a true flag overrides the default
	 * host and port with the testing ones.
	 */
	public Configuration(IdentityProviderMetadata idpMetadata, String workingDirectory, boolean isTesting)
	{
		this(idpMetadata, workingDirectory);
		setIsTesting(isTesting);
	}

	/**
	 * Returns the cached AES key, otherwise loads it from the key file under the working
	 * directory, otherwise generates a new key and stores it. A failure during generation or
	 * storage is only logged: if generation failed the result is null and the next call tries
	 * again, and if only storage failed the new key stays cached though it was not written.
	 */
	public SecretKey getEncryptionKey()
	{
		if (encryptionKey != null) {
			return encryptionKey;
		}
		encryptionKey = ConfigurationManager.loadEncryptionKey(workingDirectory, ENCRYPTION_KEY_FILE);
		if (encryptionKey == null) {
			logger.info("Generating unique encryption key");
			try {
				encryptionKey = AesEncryptionUtil.generateKey();
				ConfigurationManager.storeEncryptionKey(encryptionKey, workingDirectory, ENCRYPTION_KEY_FILE);
			} catch (Exception ex) {
				logger.error("Error generating new encryption key: {}", ex.getMessage(), ex);
			}
		}
		return encryptionKey;
	}

	// leaves null if not present
	public SecretKey getStoredEncryptionKey()
	{
		// Reads only the cached field, so unlike getEncryptionKey it never touches the key file or
		// creates a key.
		return encryptionKey;
	}

	public Configuration setEncryptionKey(SecretKey encryptionKey)
	{
		this.encryptionKey = encryptionKey;
		return this;
	}

	public byte[] getEcEnterprisePrivateKeyBytes() {
		return ecEnterprisePrivateKeyBytes;
	}

	/**
	 * Clearing the cached key before calling the getter forces the new bytes to be parsed now, so
	 * bad bytes are logged at set time; null bytes leave the cached key null.
	 */
	public Configuration setEcEnterprisePrivateKeyBytes(byte[] newValue) {
		ecEnterprisePrivateKeyBytes = newValue;
		ecEnterprisePrivateKey = null;
		getEcEnterprisePrivateKey();
		return this;
	}

	/**
	 * Not serialized; rebuilt from ecEnterprisePrivateKeyBytes the first time it is asked for.
	 */
	transient private ECPrivateKey ecEnterprisePrivateKey = null;
	/**
	 * A parse failure is logged and null returned; since the cache stays null, every later call
	 * tries the parse again.
	 */
	public ECPrivateKey getEcEnterprisePrivateKey() {
		if ((ecEnterprisePrivateKey == null) && (ecEnterprisePrivateKeyBytes != null)) {
			try {
				ecEnterprisePrivateKey = ECEncryptionUtilFIPS.convertToEcPrivateKey(ecEnterprisePrivateKeyBytes);
			} catch (Exception ex) {
				logger.error("Unable to convert Enterprise Key bytes to an enterprise private key: {}", ex.getMessage());
			}
		}
		return ecEnterprisePrivateKey;
	}

	transient private RSAPrivateKey rsaEnterprisePrivateKey = null;
	transient private RSAPrivateCrtKeySpec rsaEnterprisePrivateKeySpec = null;
	/**
	 * Tries two decodings of the stored bytes. The first turns them into an RSA CRT key spec,
	 * caches that spec, and builds the key with a KeyFactory from the configured JCE provider; any
	 * exception there moves on to the second decoding, which converts the bytes straight to a key.
	 * If both throw, null is returned with a debug log. With null bytes the first path returns
	 * null without throwing, so the second is never reached.
	 */
	public RSAPrivateKey getRsaEnterprisePrivateKey() {
		if (rsaEnterprisePrivateKey != null) {
			return rsaEnterprisePrivateKey;
		}
		try {
			if ((rsaEnterprisePrivateKeySpec == null) && (rsaEnterprisePrivateKeyBytes != null)) {
				rsaEnterprisePrivateKeySpec = EncryptionUtil.convertToRsaPrivateKey(rsaEnterprisePrivateKeyBytes);
			}
			if (rsaEnterprisePrivateKeySpec != null) {
				KeyFactory fact = KeyFactory.getInstance("RSA", EncryptionConstants.JCE_PROVIDER);
				rsaEnterprisePrivateKey = (RSAPrivateKey) fact.generatePrivate(rsaEnterprisePrivateKeySpec);
			}
			return rsaEnterprisePrivateKey;
		} catch (Exception ex) {
			logger.debug("Trying second format for RSA key from Keeper.");
		}
		// in case the RSA key is coming in a slightly different format
		try {
			if (rsaEnterprisePrivateKeyBytes == null) {
				return null;
			}
			// Only the key is cached on this path; once set, the early return at the top skips
			// both decodings on later calls.
			rsaEnterprisePrivateKey = (RSAPrivateKey) EncryptionUtil.convertToRsaPrivateKey2(rsaEnterprisePrivateKeyBytes);
				return rsaEnterprisePrivateKey;
		} catch (Exception ex1) {
			logger.debug("Unable to decrypt RSA key from Keeper after trying two different formats", ex1);
			return null;
		}
	}

	/**
	 * Logs only whether a key is present, never its contents, then clears both the spec and key
	 * caches so the new bytes are decoded immediately and no spec from earlier bytes is reused.
	 */
	public Configuration setRsaEnterprisePrivateKeyBytes(byte[] newValue) {
		logger.debug("Setting RSA enterprise private key: {}",
				(newValue == null) ? "null" : "present");
		rsaEnterprisePrivateKeyBytes = newValue;
		rsaEnterprisePrivateKeySpec = null;
		rsaEnterprisePrivateKey = null;
		getRsaEnterprisePrivateKey();
		return this;
	}

	public long getAutomatorId() {
		return automatorId;
	}

	/**
	 * 0 marks the master configuration; many getters and setters in this class branch on that
	 * value.
	 */
	public Configuration setAutomatorId(long automatorId) {
		this.automatorId = automatorId;
		return this;
	}

	/**
	 * Uses the metadata's own signing credentials when metadata is set; otherwise it wraps each
	 * certificate from getIdpSigningCertificate in a BasicCredential holding only the public key.
	 * That fallback reads the same null metadata field, so it yields an empty list.
	 */
	public List<Credential> getIdpSigningCredentials() {
		if (idpMetadata != null) {
			return idpMetadata.getSignCredential();
		}
		List<X509Certificate> certs = getIdpSigningCertificate();
		List<Credential> credentials = new ArrayList<>();
		for (X509Certificate cert : certs) {
			Credential cred = new BasicCredential(cert.getPublicKey());
			credentials.add(cred);
		}
		return credentials;
	}


	public final static int IV_LENGTH_BYTES = 16;
	public final static String KEY_TYPE = "PBKDF2WithHmacSHA256";
	public final static int KEY_LENGTH_BITS = 512;
	public final static int SESSION_TOKEN_SIZE = 32;
	public static final boolean DEFAULT_AUTOMATOR_DEBUG = false;
	public static final boolean DEFAULT_ENABLE_SAML2 = true;
	public static final boolean DEFAULT_ENABLE_RATE_LIMITS = false;
	public static final boolean DEFAULT_DISABLE_SNI_CHECK = false;
	public static final boolean DEFAULT_DISABLE_SNI_CHECK_FOR_TESTING = true;
	public static final String DEFAULT_EMAIL_DOMAINS = "";
	public static final boolean DEFAULT_FILTER_BY_EMAIL_DOMAINS = false;
	public static final String DEFAULT_AUTOMATOR_CONFIG_KEY = "";
	public static final String DEFAULT_AUTOMATOR_HOST = "localhost";
	/**
	 * Port used when not testing; setIsTesting replaces it with the testing port below.
	 */
	public static final int DEFAULT_AUTOMATOR_PORT = 443;
	public static final boolean DEFAULT_PERSIST_STATE = true;
	public static final String DEFAULT_AUTOMATOR_HOST_FOR_TESTING = "localhost";
	public static final int DEFAULT_AUTOMATOR_PORT_FOR_TESTING = 8099;
	public static final String DEFAULT_SSL_CERTIFICATE_FILE_FOR_TESTING = "";
	public static final String DEFAULT_SSL_PASSWORD = "";
	public static final String DEFAULT_SSL_CERTIFICATE = "";
	public static final String DEFAULT_SSL_CERTIFICATE_FILE_PASSWORD = "/config/ssl-certificate-password.txt";
	public static final String DEFAULT_SSL_CERTIFICATE_KEY_PASSWORD = "/config/ssl-certificate-password.txt";
	public static final String DEFAULT_VERSION = "99.9.9";
	public static final int DEFAULT_BUILD_NUMBER = 999;
	public static final String BUILD_PROPERTIES_FILE = "/settings/build.properties";
	public static final String KEEPER_PROPERTIES_FILE = "/settings/keeper.properties";
	public static final SSLConfigType DEFAULT_SSL_MODE = SSLConfigType.SSL_NONE;
	/**
	 * Used by persistCertificate to give a blank certificate filename a value.
	 */
	public static final String DEFAULT_SSL_CERTIFICATE_FILE = "/config/ssl-certificate.pfx";
	/**
	 * Relative to the working directory; read by the forceLoad branches of both password getters
	 * and tried as a fallback by setSslKeyPassword.
	 */
	public static final String DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE = "/config/ssl-certificate-password.txt";
	public static final String DEFAULT_IP_ADDRESS_ALLOW = "";
	public static final String DEFAULT_IP_ADDRESS_DENY = "";

	public static final String API_BASE = "/api/rest";
	public static final String APPROVE_DEVICE_API = "/approve_device";
	public static final String APPROVE_TEAMS_API = "/approve_teams";
	public static final String APPROVE_TEAMS_FOR_USER_API = "/approve_teams_for_user";
	public static final String FAVICON_API = "/favicon.ico";
	public static final String FULL_RESET_API = "/full_reset";
	public static final String HEALTH_API = "/health";
	public static final String INITIALIZE_API = "/initialize";
	public static final String SETUP_CRYPTO_API = "/setup_crypto";
	public static final String STATUS_API = "/status";
	public static final String UNKNOWN_API = "/unknown";

	private static final String NONE =  "none";
	private static final String SELF_SIGNED =  "self-signed";
	private static final String CERTIFICATE = "certificate";

	/**
	 * A null array and a zero-length array both count as having no certificate.
	 */
	public boolean hasSSLCertificate() {
		return (sslCertificateBytes != null && sslCertificateBytes.length > 0);
	}

	transient private DigitalCertificate digitalCertificate;
	/**
	 * A non-master with no certificate of its own returns the master's; the master, with id 0,
	 * returns its own field even when null, which keeps the lookup from recursing.
	 */
	public DigitalCertificate getDigitalCertificate() {
		if (automatorId != 0L && digitalCertificate == null) {
			return ConfigurationManager.getMasterConfiguration().getDigitalCertificate();
		}
		return digitalCertificate;
	}

	public Configuration setDigitalCertificate(DigitalCertificate newValue) {
		digitalCertificate = newValue;
		return this;
	}

	/**
	 * Reads the field directly rather than through getIdpMetadata, so an absent metadata object
	 * gives an empty result and none is created.
	 */
	public Optional<String> getIdpEntityId()
	{
		return Optional.ofNullable(idpMetadata).map(IdentityProviderMetadata::getEntityId);
	}

	/**
	 * Falls back to the master only when the field is null; since it starts as an empty string, an
	 * empty name is returned as it is.
	 */
	public String getSslCertificateFilename()
	{
		if (automatorId != 0L && sslCertificateFilename == null) {
			return ConfigurationManager.getMasterConfiguration().getSslCertificateFilename();
		}
		return sslCertificateFilename;
	}

	public Configuration setSslCertificateFilename(String newValue)
	{
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL certificate filename for non-base configuration");
		}
		sslCertificateFilename = newValue;
		return this;
	}

	/**
	 * Passes false, so this overload never reads the password file.
	 */
	public String getSslFilePassword()
	{
		return getSslFilePassword(false);
	}

	/**
	 * Treats the value as a path under the server's working directory, taken from AutomatorServer
	 * rather than this instance. If the path passes SSLUtil.isPathWithinWorkingDirectory and names
	 * an existing regular file, the trimmed file contents become the password. In every other
	 * case, a path outside the directory, no such file or a read error, the value itself is stored
	 * as the literal password. A null value is ignored and leaves the current password in place.
	 */
	public Configuration setSslFilePassword(String newValue)
	{
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL file password for non-base configuration");
		}
		if (newValue == null) {
			logger.error("Received NULL for the sslFilePassword. Ignoring.");
			return this;
		}
		String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
		if (!SSLUtil.isPathWithinWorkingDirectory(workingDirectory, newValue)) {
			logger.warn("Rejecting SSL password path outside working directory: {}", newValue);
			sslFilePassword = newValue;
			return this;
		}
		File passwordFile = new File(workingDirectory, newValue);
		if (passwordFile.exists() && passwordFile.isFile()) {
			try {
				sslFilePassword = Files.readString(Paths.get(passwordFile.toURI()));
				sslFilePassword = sslFilePassword.trim();
				logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
			} catch (Exception ex) {
				// The read error is logged only for values that look like paths, starting with a
				// slash or with config; otherwise nothing is logged and the value becomes the
				// password.
				if (newValue.startsWith("/") || newValue.startsWith("config")) {
					logger.info("Unable to read SSL password file {}: {}", passwordFile.getAbsolutePath(),
							ex.getMessage(), ex);
				}
				sslFilePassword = newValue;
			}
			return this;
		}
		sslFilePassword = newValue;
		return this;
	}

	// #SENSITIVE This is really only for persisting passwords
	public Configuration setSslFilePasswordRaw(String newValue)
	{
		// Null becomes the empty string, so this setter never leaves the field null; no path check
		// or file read is done.
		sslFilePassword = (newValue == null) ? "" : newValue;
		return this;
	}

	/**
	 * A non-master with a null password copies the master's value into its own field. Any non-null
	 * value is returned as it stands; only a null one, with forceLoad set, is read and trimmed
	 * from the default password file under this instance's working directory. A field still null
	 * after that becomes empty, so the method never returns null and later calls skip the load.
	 */
	public String getSslFilePassword(boolean forceLoad)
	{
		if (automatorId != 0L && sslFilePassword == null) {
			sslFilePassword = ConfigurationManager.getMasterConfiguration().getSslFilePassword();
		}
		if (sslFilePassword != null) {
			return sslFilePassword;
		}
		if (forceLoad) {
			File passwordFile = new File(getWorkingDirectory(), DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
			if (passwordFile.exists() && passwordFile.isFile()) {
				try {
					sslFilePassword = Files.readString(Paths.get(passwordFile.toURI()));
					sslFilePassword = sslFilePassword.trim();
					logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
				} catch (Exception ex) {
					logger.error("Unable to read SSL password file {}: {}", DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE,
							ex.getMessage(), ex);
				}
			}
		}
		if (sslFilePassword == null) {
			sslFilePassword = "";
		}
		return sslFilePassword;
	}

	public void saveSslFilePassword()
	{
		if (automatorId != 0L) {
			logger.debug("WARNING: saving SSL password file for non-base configuration");
		}
		logger.trace("NOT saving SSL password file");
	}

	/**
	 * Same shape as getSslFilePassword, except that the master lookup passes forceLoad on, so a
	 * non-master can make the master load its key password from file.
	 */
	public String getSslKeyPassword(boolean forceLoad)
	{
		if (automatorId != 0L && sslKeyPassword == null) {
			sslKeyPassword = ConfigurationManager.getMasterConfiguration().getSslKeyPassword(forceLoad);
		}
		if (sslKeyPassword != null) {
			return sslKeyPassword;
		}
		if (forceLoad) {
			File passwordFile = new File(getWorkingDirectory(), DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
			if (passwordFile.exists() && passwordFile.isFile()) {
				try {
					sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
					sslKeyPassword = sslKeyPassword.trim();
					logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
				} catch (Exception ex) {
					logger.error("Unable to read SSL Key password file {}: {}", DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE,
							ex.getMessage(), ex);
				}
			}
		}
		if (sslKeyPassword == null) {
			sslKeyPassword = "";
		}
		return sslKeyPassword;
	}

	/**
	 * Works like setSslFilePassword, except that a value inside the working directory that names
	 * no file leads to a try of the default password file before the value itself is used. Read
	 * errors are never logged here; the value becomes the password instead.
	 */
	public Configuration setSslKeyPassword(String newValue)
	{
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL key password for non-base configuration");
		}
		if (newValue == null) {
			logger.error("Received NULL for the sslKeyPassword. Ignoring.");
			return this;
		}
		String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
		if (!SSLUtil.isPathWithinWorkingDirectory(workingDirectory, newValue)) {
			logger.warn("Rejecting SSL key password path outside working directory: {}", newValue);
			sslKeyPassword = newValue;
			return this;
		}
		File passwordFile = new File(workingDirectory, newValue);
		if (passwordFile.exists() && passwordFile.isFile()) {
			try {
				sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
				sslKeyPassword = sslKeyPassword.trim();
				logger.info("Loaded SSL Key password from {}", passwordFile.getAbsolutePath());
			} catch (Exception ex) {
				sslKeyPassword = newValue;
			}
			return this;
		}
		// Reached for a value inside the working directory that names no file, such as a literal
		// password; an existing default password file then takes precedence over that value.
		passwordFile = new File(workingDirectory, DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
		if (passwordFile.exists() && passwordFile.isFile()) {
			try {
				sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
				sslKeyPassword = sslKeyPassword.trim();
				logger.info("Loaded SSL KEY password from {}", passwordFile.getAbsolutePath());
			} catch (Exception ex) {
				sslKeyPassword = newValue;
			}
			return this;
		}
		sslKeyPassword = newValue;
		return this;
	}

	// #SENSITIVE
	public Configuration setSslKeyPasswordRaw(String newValue)
	{
		// Null becomes the empty string, as in setSslFilePasswordRaw.
		sslKeyPassword = (newValue == null) ? "" : newValue;
		return this;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public Configuration setEnabled(boolean isEnabled) {
		if (this.isEnabled != isEnabled) {  // don't alter timestamp if unchanged
			this.isEnabled = isEnabled;
			enabledTimestamp = System.currentTimeMillis();
		}
		return this;
	}

	public SSLConfigType getSslMode() {
		return sslMode;
	}

	public Configuration setSslMode(SSLConfigType newValue) {
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL mode for non-base configuration");
		}
		sslMode = newValue;
		return this;
	}

	/**
	 * Parsing of the label is left to SSLConfigType.fromLabel, and whatever it returns is stored
	 * as is.
	 */
	public Configuration setSslMode(String mode) {
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL mode for non-base configuration");
		}
		sslMode = SSLConfigType.fromLabel(mode);
		return this;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public Configuration setInitialized(boolean isInitialized)
	{
		this.isInitialized = isInitialized;
		return this;
	}

	public long getInitializedTimestamp()
	{
		return initializedTimestamp;
	}

	/**
	 * Timestamps here are stored as given, in epoch milliseconds, without checks.
	 */
	public Configuration setInitializedTimestamp(long initializedTimestamp)
	{
		this.initializedTimestamp = initializedTimestamp;
		return this;
	}

	public long getUpdatedTimestamp()
	{
		return updatedTimestamp;
	}

	public Configuration setUpdatedTimestamp(long updatedTimestamp)
	{
		this.updatedTimestamp = updatedTimestamp;
		return this;
	}

	public long getEnabledTimestamp()
	{
		return enabledTimestamp;
	}

	public Configuration setEnabledTimestamp(long enabledTimestamp)
	{
		this.enabledTimestamp = enabledTimestamp;
		return this;
	}

	public long getSslCertificateExpiration() {
		return sslCertificateExpiration;
	}

	public Configuration setSslCertificateExpiration(long sslCertificateExpiration) {
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL certificate expiration for non-base configuration");
		}
		this.sslCertificateExpiration = sslCertificateExpiration;
		return this;
	}

	/**
	 * Getter and setter take the same instance lock as the increment methods, so a read sees the
	 * latest counted value from other threads.
	 */
	public synchronized long getNumberOfTeamMembershipsApproved() {
		return numberOfTeamMembershipsApproved;
	}

	public synchronized Configuration setNumberOfTeamMembershipsApproved(long numberOfTeamMembershipsApproved) {
		this.numberOfTeamMembershipsApproved = numberOfTeamMembershipsApproved;
		return this;
	}

	public synchronized long incrementNumberOfTeamMembershipsApproved() {
		numberOfTeamMembershipsApproved++;
		return numberOfTeamMembershipsApproved;
	}

	/**
	 * Adds a whole batch under one lock hold; the sum is not range-checked, so a negative
	 * increment lowers the count and overflow wraps as long arithmetic does.
	 */
	public synchronized long incrementNumberOfTeamMembershipsApproved(long increment) {
		numberOfTeamMembershipsApproved += increment;
		return numberOfTeamMembershipsApproved;
	}

	public synchronized long getNumberOfTeamMembershipsDenied() {
		return numberOfTeamMembershipsDenied;
	}

	public synchronized Configuration setNumberOfTeamMembershipsDenied(long numberOfTeamMembershipsDenied) {
		this.numberOfTeamMembershipsDenied = numberOfTeamMembershipsDenied;
		return this;
	}

	public synchronized long incrementNumberOfTeamMembershipsDenied() {
		numberOfTeamMembershipsDenied++;
		return numberOfTeamMembershipsDenied;
	}

	public synchronized long incrementNumberOfTeamMembershipsDenied(long increment) {
		numberOfTeamMembershipsDenied += increment;
		return numberOfTeamMembershipsDenied;
	}

	public synchronized long getNumberOfDevicesApproved()
	{
		return numberOfDevicesApproved;
	}

	public synchronized Configuration setNumberOfDevicesApproved(long numberOfDevicesApproved)
	{
		this.numberOfDevicesApproved = numberOfDevicesApproved;
		return this;
	}

	public synchronized long incrementNumberOfDevicesApproved()
	{
		numberOfDevicesApproved++;
		return numberOfDevicesApproved;
	}

	public synchronized long getNumberOfDevicesDenied() {
		return numberOfDevicesDenied;
	}

	public synchronized Configuration setNumberOfDevicesDenied(long numberOfDevicesDenied) {
		this.numberOfDevicesDenied = numberOfDevicesDenied;
		return this;
	}

	public synchronized long incrementNumberOfDevicesDenied() {
		numberOfDevicesDenied++;
		return numberOfDevicesDenied;
	}

	public long getNumberOfErrors()
	{
		return numberOfErrors;
	}

	public Configuration setNumberOfErrors(long numberOfErrors)
	{
		this.numberOfErrors = numberOfErrors;
		return this;
	}

	public synchronized long incrementNumberOfErrors()
	{
		numberOfErrors++;
		return numberOfErrors;
	}

	public String getSsoEntityId() {
		return ssoEntityId;
	}

	public Configuration setSsoEntityId(String ssoEntityId) {
		this.ssoEntityId = ssoEntityId;
		return this;
	}

	/**
	 * Creates and keeps an empty metadata object on first access when none is set, so callers
	 * never get null; getIdpEntityId and getIdpSigningCertificate read the field directly and do
	 * not trigger this.
	 */
	public IdentityProviderMetadata getIdpMetadata()
	{
		if (idpMetadata == null) {
			idpMetadata = new IdentityProviderMetadata();
		}
		return idpMetadata;
	}

	/**
	 * Always stores the raw string, so equals and showDiff compare the text even when parsing
	 * fails. A non-ASCII character only logs its position. A non-empty string replaces the
	 * metadata object with a fresh one before loading; an IOException leaves that fresh object in
	 * place as loading left it. An empty string keeps the previous metadata object.
	 */
	public Configuration setIdpMetadata(String metadataString)
	{
		idpMetadataString = metadataString;
		int pos = TextUtil.findNonAscii(metadataString);
		if (pos >= 0) {
			logger.warn("WARNING: IdP Metadata contains a non-ASCII character at position {}", pos);
		}
		if (!StringUtils.isEmpty(metadataString)) {
			idpMetadata = new IdentityProviderMetadata();
			// UTF-8 encoding keeps any non-ASCII characters intact for the parser.
			try (ByteArrayInputStream inputStream =
						 new ByteArrayInputStream(metadataString.getBytes(StandardCharsets.UTF_8))) {
				idpMetadata.loadFromStream(inputStream, IDPType.generic);
			} catch (IOException iox) {
				logger.error("Error loading IdP metadata: {}", iox.getMessage(), iox);
			}
		}
		return this;
	}

	public Configuration setIdpMetadata(IdentityProviderMetadata newValue)
	{
		idpMetadata = newValue;
		return this;
	}

	public byte[] getIdpSigningCertificateBytes()
	{
		return idpSigningCertificateBytes;
	}

	public String getIdpMetadataString() {
		return idpMetadataString;
	}

	/**
	 * Not serialized; set by both signing-certificate setters, while getIdpSigningCertificate
	 * reads certificates from the metadata instead.
	 */
	private transient Certificate idpSigningCertificate;
	@Nonnull
	public List<X509Certificate> getIdpSigningCertificate()
	{
		// Returns the metadata's own list when it is present and non-empty, otherwise a new empty
		// list, so the result is never null.
		if (idpMetadata != null && idpMetadata.getSignCertificate()!=null && !idpMetadata.getSignCertificate().isEmpty()) {
			return idpMetadata.getSignCertificate();
		}
		return new ArrayList<>();
	}

	/**
	 * Null or empty bytes clear both the stored bytes and the parsed certificate. Otherwise the
	 * bytes are kept before parsing, so they stay stored even when CertificateFactory throws a
	 * CertificateException, which reaches the caller. A parsed certificate is also added to the
	 * metadata's signing certificates, creating the metadata if absent.
	 */
	public Configuration setIdpSigningCertificate(byte[] x509CertificateBytes) throws CertificateException {
		if ((x509CertificateBytes == null) || (x509CertificateBytes.length == 0)) {
			idpSigningCertificateBytes = null;
			idpSigningCertificate = null;
			return this;
		}
		idpSigningCertificateBytes = x509CertificateBytes;
		try (ByteArrayInputStream bis = new ByteArrayInputStream(x509CertificateBytes)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			idpSigningCertificate = cf.generateCertificate(bis);
			getIdpMetadata().addSigningCertificate((X509Certificate)idpSigningCertificate);
			logger.debug("IdP signing cert is loaded.");
		} catch (IOException iox) {
			logger.error("Error setting IdP certificate: {}", iox.getMessage(), iox);
		}
		return this;
	}

	/**
	 * Sets only the transient field; unlike the byte overload it keeps no bytes and adds nothing
	 * to the metadata.
	 */
	public Configuration setIdpSigningCertificate(Certificate x509Certificate)
	{
		idpSigningCertificate = x509Certificate;
		return this;
	}

	// This SETS the certificate, doing no validation on it
	public Configuration setSslCertificate(byte[] certificateBytes)
	{
		if (automatorId != 0L) {
			logger.debug("WARNING: setting SSL certificate for non-base configuration");
		}
		sslCertificateBytes = certificateBytes;
		// Its only effect is to give a blank certificate filename the default path.
		persistCertificate();
		return this;
	}

	public byte[] getSslCertificateBytes()
	{
		return sslCertificateBytes;
	}

	protected void persistCertificate() {
		if (StringUtils.isBlank(sslCertificateFilename)) {
			sslCertificateFilename = DEFAULT_SSL_CERTIFICATE_FILE;
		}
		// certificates are no longer saved to a file
		logger.trace("NOT saving SSL certificate to a file");
	}

	/**
	 * Returns the same field as getSamlEmailMapping.
	 */
	public String getEmailAttribute()
	{
		return samlEmailMapping;
	}

	public String getSamlFirstnameMapping()
	{
		return samlFirstnameMapping;
	}

	public Configuration setSamlFirstnameMapping(String samlFirstnameMapping)
	{
		this.samlFirstnameMapping = samlFirstnameMapping;
		return this;
	}

	public String getSamlLastnameMapping()
	{
		return samlLastnameMapping;
	}

	public Configuration setSamlLastnameMapping(String samlLastnameMapping)
	{
		this.samlLastnameMapping = samlLastnameMapping;
		return this;
	}

	public byte[] getEnterpriseDataKey()
	{
		return enterpriseDataKey;
	}

	public Configuration setEnterpriseDataKey(byte[] enterpriseDataKey)
	{
		this.enterpriseDataKey = enterpriseDataKey;
		return this;
	}

	public String getSamlEmailMapping()
	{
		return samlEmailMapping;
	}

	public Configuration setSamlEmailMapping(String samlEmailMapping)
	{
		this.samlEmailMapping = samlEmailMapping;
		return this;
	}

	/**
	 * Generated by the field initializer at construction; being transient it comes back null after
	 * deserialization, and the two key getters below then create a new pair on demand.
	 */
	transient private KeyPair encryptionKeyPairEC = EncryptionUtil.generateEccKeyPairUsingBC();
	public KeyPair getEncryptionKeyPairEC()
	{
		return encryptionKeyPairEC;
	}

	public Configuration setEncryptionKeyPairEC(KeyPair newValue)
	{
		encryptionKeyPairEC = newValue;
		return this;
	}

	/**
	 * Fills a null pair with one from ECEncryptionUtilFIPS before returning its public half; null
	 * comes back only if that generator itself returns null.
	 */
	public PublicKey getPublicEncryptionKey()
	{
		if (Objects.isNull(encryptionKeyPairEC)) {
			encryptionKeyPairEC = ECEncryptionUtilFIPS.generateEcKeyPair();
		}
		if (Objects.nonNull(encryptionKeyPairEC)) {
			return encryptionKeyPairEC.getPublic();
		}
		return null;
	}

	/**
	 * Same lazy fill as getPublicEncryptionKey but with generateEccKeyPairUsingBC, so whichever
	 * getter runs first decides how a missing pair is made.
	 */
	public PrivateKey getPrivateEncryptionKey()
	{
		if (Objects.isNull(encryptionKeyPairEC)) {
			encryptionKeyPairEC = EncryptionUtil.generateEccKeyPairUsingBC();
		}
		if (Objects.nonNull(encryptionKeyPairEC)) {
			return encryptionKeyPairEC.getPrivate();
		}
		return null;
	}

	/**
	 * Carries only the enabled flag, the current time and the id; the builder is returned unbuilt
	 * so callers can add fields.
	 */
	public AutomatorResponse.Builder getAutomatorResponse() {
		AutomatorResponse.Builder builder = AutomatorResponse.newBuilder();
		builder.setEnabled(isEnabled)
			   .setTimestamp(System.currentTimeMillis())
			   .setAutomatorId(automatorId)
		;
		return builder;
	}

	@Deprecated
	public StatusResponse.Builder getStatusResponse() {
		return getStatusResponse(false, false);
	}

	/**
	 * Counters and timestamps come from this instance. fullResponse nests a setup response built
	 * without config, and sendConfig attaches this configuration's persisted state, encrypted with
	 * AES-GCM under the master key, leaving it out when that state comes back null.
	 */
	@Deprecated
	public StatusResponse.Builder getStatusResponse(boolean fullResponse, boolean sendConfig)
	{
		StatusResponse.Builder builder = StatusResponse.newBuilder()
			   .setEnabledTimestamp(enabledTimestamp)
			   .setInitialized(isInitialized())
			   .setNumberOfDevicesApproved(numberOfDevicesApproved)
			   .setNumberOfDevicesDenied(numberOfDevicesDenied)
			   .setNumberOfTeamsApproved(numberOfTeamsApproved)
			   .setNumberOfTeamsDenied(numberOfTeamsDenied)
			   .setNumberOfTeamMembershipsApproved(numberOfTeamMembershipsApproved)
			   .setNumberOfTeamMembershipsDenied(numberOfTeamMembershipsDenied)
			   .setNumberOfErrors(numberOfErrors)
			   .setInitializedTimestamp(initializedTimestamp)
			   .setUpdatedTimestamp(updatedTimestamp)
		;
		if (fullResponse) {
			builder.setNotInitializedResponse(getNotInitializedResponse(false));
		}
		if (sendConfig) {
			byte[] config = ConfigurationManager.getPersistedState(this, EncryptionType.AES_GCM,
					ConfigurationManager.getMasterEncryptionKey());  // MASTER key
			if (config != null) {
				builder.setConfig(ByteString.copyFrom(config));
			}
		}
		return builder;
	}

	/**
	 * Builds the setup response from this instance's EC public key, as raw bytes without DER
	 * wrapping, and its AES key, plus the master's SSL certificate filename, both passwords, and
	 * the certificate bytes in PKCS12 format when present. Calling getEncryptionKey here may load
	 * or create the key file. The cast requires the key pair to be an EC pair. Missing certificate
	 * bytes only log an error when the master's mode expects a certificate; the response is built
	 * either way.
	 */
	public NotInitializedResponse getNotInitializedResponse(boolean sendConfig) {
		logger.debug("Getting public key of OLD Automator NIResponse {} from {}", automatorId, this);
		ConfigurationV3 masterConfiguration = ConfigurationManager.getMasterConfiguration();
		NotInitializedResponse.Builder builder = NotInitializedResponse.newBuilder()
				.setAutomatorPublicKey(ByteString.copyFrom(
						ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) getPublicEncryptionKey())))
				.setAutomatorTransmissionKey(ByteString.copyFrom(getEncryptionKey().getEncoded()))
				.setSigningCertificateFilename(masterConfiguration.getSslCertificateFilename())
				.setSigningCertificateFormat(CertificateFormat.PKCS12)
				.setSigningCertificatePassword(masterConfiguration.getSslFilePassword())
				.setSigningKeyPassword(masterConfiguration.getSslKeyPassword(false))
		;
		// Certificate bytes always come from the master, even when this is a non-master
		// configuration.
		if (masterConfiguration.getSslCertificateBytes() != null) {
			builder.setSigningCertificate(ByteString.copyFrom(masterConfiguration.getSslCertificateBytes()));
		} else if (masterConfiguration.getSslMode().equals(SSLConfigType.SSL_PROVIDED)
				|| masterConfiguration.getSslMode().equals(SSLConfigType.SSL_SELF_SIGNED)) {
			logger.error("SSL certificate not available to send to Keeper");
		}
		if (sendConfig) {
			byte[] config = ConfigurationManager.getPersistedState(this, EncryptionType.AES_GCM,
					ConfigurationManager.getMasterEncryptionKey());  // MASTER key
			if (config != null) {
				builder.setConfig(ByteString.copyFrom(config));
			}
		}
		return builder.build();
	}

	/**
	 * Returns the instance to a disabled, uninitialized state with a new EC key pair, clearing
	 * enterprise keys, IdP data, SSL material, SAML mappings, the device and error counters and
	 * the timestamps. The id, host, port, SSL mode, certificate filename, working directory, AES
	 * key, tree key, skills and the team and team membership counters keep their values. The IP
	 * lists are cleared in place, so anyone holding them sees the change.
	 */
	public void fullReset() {
		ecEnterprisePrivateKeyBytes = null;
		ecEnterprisePrivateKey = null;
		encryptionKeyPairEC = EncryptionUtil.generateEccKeyPairUsingBC();
		enabledTimestamp = 0L;
		enterpriseDataKey = null;
		idpMetadataString = "";
		idpMetadata = null;
		idpSigningCertificateBytes = null;
		idpSigningCertificate = null;
		initializedTimestamp = 0L;
		ipAddressesToAllow.clear();
		ipAddressesToDeny.clear();
		isEnabled = false;
		isInitialized = false;
		numberOfDevicesApproved = 0L;
		numberOfDevicesDenied = 0L;
		numberOfErrors = 0L;
		rsaEnterprisePrivateKeyBytes = null;
		rsaEnterprisePrivateKeySpec = null;
		rsaEnterprisePrivateKey = null;
		samlEmailMapping = "";
		samlFirstnameMapping = "";
		samlLastnameMapping = "";
		sslCertificateBytes = null;
		sslCertificateExpiration = 0L;
		sslFilePassword = "";
		sslKeyPassword = "";
		ssoEntityId = "";
		persistState = DEFAULT_PERSIST_STATE;
		disableSniCheck = DEFAULT_DISABLE_SNI_CHECK;
		enableRateLimits = true;
		updatedTimestamp = 0L;
		digitalCertificate = null;
	}

	/**
	 * Checks only that key bytes exist, not that they decode into keys.
	 */
	public boolean isCryptoSetup()
	{
		return ((ecEnterprisePrivateKeyBytes != null) || (rsaEnterprisePrivateKeyBytes != null));
	}

	/**
	 * Checks setup steps in order, crypto bytes before the initialized flag, so an instance
	 * lacking both reports the crypto step. A master whose SSL mode is not none but has no
	 * certificate still reports RUNNING and only logs an error.
	 */
	public AutomatorState getConfigurationState()
	{
		if (!isCryptoSetup()) {
			return AutomatorState.NEEDS_CRYPTO_STEP_1;
		} else if (!isInitialized()) {
			return AutomatorState.NEEDS_INITIALIZATION;
		} else {
			if (automatorId == 0L && !sslMode.equals(SSLConfigType.SSL_NONE) && getDigitalCertificate() == null) {
				logger.error("WARNING: Ready to run, but SSL certificate is not present when SSL_MODE={}", sslMode);
			}
			return AutomatorState.RUNNING;
		}
	}

	public String getWorkingDirectory()
	{
		return workingDirectory;
	}

	public Configuration setWorkingDirectory(String newValue)
	{
		workingDirectory = newValue;
		return this;
	}

	public IpAddressRangeList getIpAddressesToAllow() {
		return ipAddressesToAllow;
	}

	public void setIpAddressesToAllow(IpAddressRangeList ipAddressesToAllow) {
		this.ipAddressesToAllow = ipAddressesToAllow;
	}

	/**
	 * A blank string gives a new empty list; anything else is parsed by
	 * IpAddressRangeList.fromString.
	 */
	public void setIpAddressesToAllow(String ipAddresses) {
		ipAddressesToAllow = StringUtils.isBlank(ipAddresses) ? new IpAddressRangeList()
				: IpAddressRangeList.fromString(ipAddresses);
	}

	public IpAddressRangeList getIpAddressesToDeny() {
		return ipAddressesToDeny;
	}

	public void setIpAddressesToDeny(IpAddressRangeList ipAddressesToDeny) {
		this.ipAddressesToDeny = ipAddressesToDeny;
	}

	public void setIpAddressesToDeny(String ipAddresses) {
		ipAddressesToDeny = StringUtils.isBlank(ipAddresses) ? new IpAddressRangeList()
				: IpAddressRangeList.fromString(ipAddresses);
	}

	public boolean ipAddressIsAllowed(String ipAddress) {
		return IpAddressRangeList.allows(ipAddress, ipAddressesToAllow, ipAddressesToDeny);
	}

	/**
	 * Get a one-line string describing this Automator's host, skills, timestamps, how many devices, teams and team
	 * memberships it has approved/denied, errors, and certificate expiration
	 *
	 * @return A status string
	 */
	public String getShortStatus()
	{
		// Host, port and certificate expiration come from the master configuration and the rest
		// from this instance; an expiration of 0 prints as no SSL cert.
		ConfigurationV3 masterConfiguration = ConfigurationManager.getMasterConfiguration();
		return	" automator: " + getAutomatorId() +
				"; host: " + masterConfiguration.getAutomatorHost() + ":" + masterConfiguration.getAutomatorPort() +
				"; skills: " + getSkillsDescription() +
				"; enabled: " + TimeUtil.toISO8660String(getEnabledTimestamp()) +
				"; updated: " + TimeUtil.toISO8660String(getUpdatedTimestamp()) +
				"; devices approved: " + getNumberOfDevicesApproved() +
				"; devices denied: " + getNumberOfDevicesDenied() +
				"; teams approved: " + getNumberOfTeamsApproved() +
				"; teams denied: " + getNumberOfTeamsDenied() +
				"; team memberships approved: " + getNumberOfTeamMembershipsApproved() +
				"; team memberships denied: " + getNumberOfTeamMembershipsDenied() +
				"; errors: " + getNumberOfErrors() +
				"; cert expiration: " + (masterConfiguration.getSslCertificateExpiration() == 0L ? "no SSL cert" :
				TimeUtil.toISO8660String(masterConfiguration.getSslCertificateExpiration()));
	}

	/**
	 * Compares ids, timestamps, counters, settings, SAML mappings, host and port. Keys,
	 * certificates, passwords, skills, IP lists, the enabled and initialized flags, the
	 * initialized timestamp and the certificate expiration are not compared, so instances
	 * differing only in those are equal.
	 */
	@Override
	public boolean equals(Object otherObject)
	{
		if (otherObject instanceof Configuration other) {
			return (	(this.automatorId == other.automatorId)
						&& (this.enabledTimestamp == other.enabledTimestamp)
						&& (this.updatedTimestamp == other.updatedTimestamp)
						&& (this.numberOfDevicesApproved == other.numberOfDevicesApproved)
						&& (this.numberOfDevicesDenied == other.numberOfDevicesDenied)
						&& (this.numberOfTeamsApproved == other.numberOfTeamsApproved)
						&& (this.numberOfTeamsDenied == other.numberOfTeamsDenied)
						&& (this.numberOfTeamMembershipsApproved == other.numberOfTeamMembershipsApproved)
						&& (this.numberOfTeamMembershipsDenied == other.numberOfTeamMembershipsDenied)
						&& (this.numberOfErrors == other.numberOfErrors)
						&& (Objects.equals(this.idpMetadataString, other.idpMetadataString))
						&& (this.persistState == other.persistState)
						&& (this.disableSniCheck == other.disableSniCheck)
						&& (this.enableRateLimits == other.enableRateLimits)
						&& (Objects.equals(this.sslMode, other.sslMode))
						&& (Objects.equals(this.workingDirectory, other.workingDirectory))
						&& (Objects.equals(this.ssoEntityId, other.ssoEntityId))
						&& (Objects.equals(this.samlEmailMapping, other.samlEmailMapping))
						&& (Objects.equals(this.samlLastnameMapping, other.samlLastnameMapping))
						&& (Objects.equals(this.samlFirstnameMapping, other.samlFirstnameMapping))
						&& (Objects.equals(this.automatorHost, other.automatorHost))
						&& (this.automatorPort == other.automatorPort)
			);
		} else {
			return false;
		}
	}

	/**
	 * Logs at debug level each field that differs, covering the fields equals compares plus both
	 * IP lists; it changes nothing. The allow list is compared by its string form and the deny
	 * list with equals, and other must not be null.
	 */
	public void showDiff(Configuration other)
	{
		if (this.automatorId != other.automatorId) {
			logger.debug("automatorId: {} != {}", this.automatorId, other.automatorId);
		}
		if (this.enabledTimestamp != other.enabledTimestamp) {
			logger.debug("enabledTimestamp: {} != {}", this.enabledTimestamp, other.enabledTimestamp);
		}
		if (this.updatedTimestamp != other.updatedTimestamp) {
			logger.debug("updatedTimestamp: {} != {}", this.updatedTimestamp, other.updatedTimestamp);
		}
		if (!this.ipAddressesToAllow.toString().equals(other.ipAddressesToAllow.toString())) {
			logger.debug("ipAddressesToAllow: {} != {}", this.ipAddressesToAllow.toString(),
					other.ipAddressesToAllow.toString());
		}
		if (!this.ipAddressesToDeny.equals(other.ipAddressesToDeny)) {
			logger.debug("ipAddressesToDeny: {} != {}", this.ipAddressesToDeny.toString(),
					other.ipAddressesToDeny.toString());
		}
		if (this.numberOfDevicesApproved != other.numberOfDevicesApproved) {
			logger.debug("numberOfDevicesApproved: {} != {}", this.numberOfDevicesApproved, other.numberOfDevicesApproved);
		}
		if (this.numberOfDevicesDenied != other.numberOfDevicesDenied) {
			logger.debug("numberOfDevicesDenied: {} != {}", this.numberOfDevicesDenied, other.numberOfDevicesDenied);
		}
		if (this.numberOfTeamsApproved != other.numberOfTeamsApproved) {
			logger.debug("numberOfTeamsApproved: {} != {}", this.numberOfTeamsApproved, other.numberOfTeamsApproved);
		}
		if (this.numberOfTeamsDenied != other.numberOfTeamsDenied) {
			logger.debug("numberOfTeamsDenied: {} != {}", this.numberOfTeamsDenied, other.numberOfTeamsDenied);
		}
		if (this.numberOfTeamMembershipsApproved != other.numberOfTeamMembershipsApproved) {
			logger.debug("numberOfTeamMembershipsApproved: {} != {}", this.numberOfTeamMembershipsApproved, other.numberOfTeamMembershipsApproved);
		}
		if (this.numberOfTeamMembershipsDenied != other.numberOfTeamMembershipsDenied) {
			logger.debug("numberOfTeamMembershipsDenied: {} != {}", this.numberOfTeamMembershipsDenied, other.numberOfTeamMembershipsDenied);
		}
		if (this.numberOfErrors != other.numberOfErrors) {
			logger.debug("numberOfErrors: {} != {}", this.numberOfErrors, other.numberOfErrors);
		}
		if (this.idpMetadataString == null) {
			if (other.idpMetadataString != null) {
				logger.debug("idpMetadataString: {} != {}", this.idpMetadataString, other.idpMetadataString);
			}
		} else if (!this.idpMetadataString.equals(other.idpMetadataString)) {
			logger.debug("idpMetadataString: {} != {}", this.idpMetadataString, other.idpMetadataString);
		}
		if (this.persistState != other.persistState) {
			logger.debug("persistState: {} != {}", this.persistState, other.persistState);
		}
		if (this.disableSniCheck != other.disableSniCheck) {
			logger.debug("disableSniCheck: {} != {}", this.disableSniCheck, other.disableSniCheck);
		}
		if (this.enableRateLimits != other.enableRateLimits) {
			logger.debug("enableRateLimits: {} != {}", this.enableRateLimits, other.enableRateLimits);
		}
		if (this.sslMode == null) {
			if (other.sslMode != null) {
				logger.debug("sslMode: {} != {}", this.sslMode, other.sslMode);
			}
		} else if (!this.sslMode.equals(other.sslMode)) {
			logger.debug("sslMode: {} != {}", this.sslMode, other.sslMode);
		}
		if (this.workingDirectory == null) {
			if (other.workingDirectory != null) {
				logger.debug("workingDirectory: {} != {}", this.workingDirectory, other.workingDirectory);
			}
		} else if (!this.workingDirectory.equals(other.workingDirectory)) {
			logger.debug("workingDirectory: {} != {}", this.workingDirectory, other.workingDirectory);
		}
		if (this.ssoEntityId == null) {
			if (other.ssoEntityId != null) {
				logger.debug("ssoEntityId: {} != {}", this.ssoEntityId, other.ssoEntityId);
			}
		} else if (!this.ssoEntityId.equals(other.ssoEntityId)) {
			logger.debug("ssoEntityId: {} != {}", this.ssoEntityId, other.ssoEntityId);
		}
		if (this.samlEmailMapping == null) {
			if (other.samlEmailMapping != null) {
				logger.debug("samlEmailMapping: {} != {}", this.samlEmailMapping, other.samlEmailMapping);
			}
		} else if (!this.samlEmailMapping.equals(other.samlEmailMapping)) {
			logger.debug("samlEmailMapping: {} != {}", this.samlEmailMapping, other.samlEmailMapping);
		}
		if (this.samlLastnameMapping == null) {
			if (other.samlLastnameMapping != null) {
				logger.debug("samlLastnameMapping: {} != {}", this.samlLastnameMapping, other.samlLastnameMapping);
			}
		} else if (!this.samlLastnameMapping.equals(other.samlLastnameMapping)) {
			logger.debug("samlLastnameMapping: {} != {}", this.samlLastnameMapping, other.samlLastnameMapping);
		}
		if (this.samlFirstnameMapping == null) {
			if (other.samlFirstnameMapping != null) {
				logger.debug("samlFirstnameMapping: {} != {}", this.samlFirstnameMapping, other.samlFirstnameMapping);
			}
		} else if (!this.samlFirstnameMapping.equals(other.samlFirstnameMapping)) {
			logger.debug("samlFirstnameMapping: {} != {}", this.samlFirstnameMapping, other.samlFirstnameMapping);
		}
		if (this.automatorHost == null) {
			if (other.automatorHost != null) {
				logger.debug("automatorHost: {} != {}", this.automatorHost, other.automatorHost);
			}
		} else if (!this.automatorHost.equals(other.automatorHost)) {
			logger.debug("automatorHost: {} != {}", this.automatorHost, other.automatorHost);
		}
		if (this.automatorPort != other.automatorPort) {
			logger.debug("automatorPort: {} != {}", this.automatorPort, other.automatorPort);
		}
	}

	/**
	 * Starts from a fixed large sentinel and keeps the earliest notAfter time among the
	 * certificates, so the stored value is when the first one lapses; for example ends at 2000 and
	 * 1500 give 1500. An empty list stores the sentinel itself. Storing goes through
	 * setSslCertificateExpiration, which logs the non-master warning when the id is not 0.
	 */
	public void setSigningCertificateExpiration(List<X509Certificate> certificates)
	{
		long expirationTime = 95615971199000L;
		for (X509Certificate cert : certificates) {
			if ((cert.getNotAfter() != null) && (cert.getNotAfter().getTime() < expirationTime)) {
				expirationTime = cert.getNotAfter().getTime();
			}
		}
		logger.debug("Setting certificate expiration date to {}", TimeUtil.toISO8660String(expirationTime));
		setSslCertificateExpiration(expirationTime);
	}

	/**
	 * Reads the field directly, so unlike getSkills it adds no default skill; skills of the same
	 * type collapse into one name in the returned set.
	 */
	public Set<String> getSkillsDescription() {
		return skills.stream().map(AutomatorSkill::getSkillType).map(SkillType::toString).collect(Collectors.toSet());
	}

	/**
	 * Never returns null or an empty set: a missing set is replaced and an empty one gets a device
	 * approval skill, both stored on this instance. The live set is returned, so changes by
	 * callers alter this configuration.
	 */
	public Set<AutomatorSkill> getSkills() {
		if (skills == null) {
			skills = new HashSet<>();
		}
		if (skills.isEmpty()) {
			skills.add(ConfigurationManager.makeSkill(SkillType.DEVICE_APPROVAL));
		}
		return skills;
	}

	/**
	 * Keeps the given set itself rather than a copy.
	 */
	public void setSkills(Set<AutomatorSkill> skills) {
		this.skills = skills;
	}

	/**
	 * Copies the list into a new set, so duplicates by AutomatorSkill equality are dropped.
	 */
	public void setSkillsFrom(@Nonnull List<AutomatorSkill> automatorSkillsList) {
		skills = new HashSet<>(automatorSkillsList);
	}

	/**
	 * Goes through getSkills, so adding to an empty configuration also inserts the default device
	 * approval skill.
	 */
	public void addSkills(Collection<AutomatorSkill> skills) {
		getSkills().addAll(skills);
	}

	public void addSkill(AutomatorSkill skill) {
		getSkills().add(skill);
	}

	public void removeSkill(AutomatorSkill skill) {
		getSkills().remove(skill);
	}

	/**
	 * Also goes through getSkills, so an empty configuration reports DEVICE_APPROVAL as present.
	 */
	public boolean hasSkill(SkillType skillType) {
		return getSkills().stream().anyMatch(automatorSkill -> automatorSkill.getSkillType().equals(skillType));
	}

	/**
	 * Clears the field directly; the next getSkills call puts the default skill back.
	 */
	public void clearSkills() {
		skills.clear();
	}

	/**
	 * The key object is transient, so after deserialization it is rebuilt from the stored bytes on
	 * the first call; a conversion failure is logged and null returned.
	 */
	public SecretKey getEnterpriseTreeKey() {
		if (enterpriseTreeKey == null && enterpriseTreeKeyBytes != null) {
			try {
				setTreeKeyBytes(enterpriseTreeKeyBytes);
			} catch (Exception ex) {
				logger.error("Unable to convert Enterprise Tree Key bytes to a secret key: {}", ex.getMessage());
			}
		}
		return enterpriseTreeKey;
	}

	transient private SecretKey enterpriseTreeKey = null;

	public byte[] getTreeKeyBytes() {
		return enterpriseTreeKeyBytes;
	}

	/**
	 * Wraps the bytes as an AES key without checking their length; SecretKeySpec throws on null or
	 * empty bytes, and by then the byte field has already been set.
	 */
	public void setTreeKeyBytes(byte[] keyBytes) {
		enterpriseTreeKeyBytes = keyBytes;
		enterpriseTreeKey = new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * True when less than the warning period remains, using this instance's own expiration; an
	 * expiration of 0 reads as expired for any non-negative period. Example: 10 days left with a
	 * 30 day period gives true.
	 */
	public boolean isExpiringOrExpired(long warningPeriodInMillis) {
		return (getSslCertificateExpiration() - System.currentTimeMillis() < warningPeriodInMillis);
	}

	public long getNumberOfTeamsApproved() {
		return numberOfTeamsApproved;
	}

	public synchronized void setNumberOfTeamsApproved(long numberOfTeamsApproved) {
		this.numberOfTeamsApproved = numberOfTeamsApproved;
	}

	public long getNumberOfTeamsDenied() {
		return numberOfTeamsDenied;
	}

	public synchronized void setNumberOfTeamsDenied(long numberOfTeamsDenied) {
		this.numberOfTeamsDenied = numberOfTeamsDenied;
	}

	public synchronized long incrementNumberOfTeamsApproved() {
		numberOfTeamsApproved++;
		return numberOfTeamsApproved;
	}

	public synchronized long incrementNumberOfTeamsApproved(long increment) {
		numberOfTeamsApproved += increment;
		return numberOfTeamsApproved;
	}

	public synchronized long incrementNumberOfTeamsDenied() {
		numberOfTeamsDenied++;
		return numberOfTeamsDenied;
	}

	public synchronized long incrementNumberOfTeamsDenied(long increment) {
		numberOfTeamsDenied += increment;
		return numberOfTeamsDenied;
	}
}
