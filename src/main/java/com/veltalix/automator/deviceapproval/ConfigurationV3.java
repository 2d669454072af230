/*
 * Holds the state of one automator instance: host and port, SSL mode, certificate and password
 * material, identity-provider SAML metadata, enterprise key material, approval counters, IP allow
 * and deny lists, and skills. The instance whose automatorId is 0 acts as the master
 * configuration. Other instances fall back to the master, obtained through ConfigurationManager,
 * for the SSL certificate, certificate filename and SSL passwords, and the status builders read
 * SSL data from the master. Keys and certificates are persisted as byte arrays or text, and their
 * parsed forms are transient fields that getters rebuild on demand. Static copy methods migrate an
 * older Configuration into this class, and several builders turn the state into protobuf
 * responses.
 */
package com.veltalix.automator.deviceapproval;

import com.google.protobuf.ByteString;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.EncryptionType;
import com.veltalix.automator.datatype.SSLConfigType;
import com.veltalix.automator.deviceapproval.saml.IdentityProviderMetadata;
import com.veltalix.automator.deviceapproval.saml.IdentityProviderMetadataForKeycloak;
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
import com.veltalix.proto.Automator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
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

/**
 * Java serialization writes every non-transient field below and restores transient fields as null,
 * because field initializers do not run during default deserialization. That is why
 * getPublicEncryptionKey, getStatusResponse, getIdpMetadata and the key getters rebuild their
 * transient objects when they find null.
 */
public class ConfigurationV3 implements Serializable {

  public static final String TITLE = "Keeper Automator";
  public static final String DOCKER_HOST = "0.0.0.0";
  public static final String DEFAULT_SSL_PASSWORD = "";
  public static final String DEFAULT_AUTOMATOR_CONFIG_KEY = "";
  public static final String DEFAULT_AUTOMATOR_HOST = "localhost";
  public static final String DEFAULT_AUTOMATOR_HOST_FOR_TESTING = "localhost";
  public static final int DEFAULT_AUTOMATOR_PORT = 443;
  public static final int DEFAULT_AUTOMATOR_PORT_FOR_TESTING = 8099;
  public static final int DEFAULT_BUILD_NUMBER = 999;
  public static final boolean DEFAULT_DISABLE_SNI_CHECK = false;
  public static final boolean DEFAULT_DISABLE_SNI_CHECK_FOR_TESTING = true;
  public static final String DEFAULT_EMAIL_DOMAINS = "";
  public static final boolean DEFAULT_ENABLE_RATE_LIMITS = false;
  public static final boolean DEFAULT_ENABLE_SAML2 = true;
  public static final boolean DEFAULT_FILTER_BY_EMAIL_DOMAINS = false;
  public static final String DEFAULT_IP_ADDRESS_ALLOW = "";
  public static final String DEFAULT_IP_ADDRESS_DENY = "";
  public static final boolean DEFAULT_PERSIST_STATE = true;
  public static final String DEFAULT_SSL_CERTIFICATE = "";
  /**
   * These two defaults and DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE all name the same path, and the
   * shown password methods read only DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE, always resolved under
   * the working directory.
   */
  public static final String DEFAULT_SSL_CERTIFICATE_FILE_PASSWORD = "/config/ssl-certificate-password.txt";
  public static final String DEFAULT_SSL_CERTIFICATE_KEY_PASSWORD = "/config/ssl-certificate-password.txt";
  public static final SSLConfigType DEFAULT_SSL_MODE = SSLConfigType.SSL_NONE;
  public static final String DEFAULT_VERSION = "99.9.9";
  public static final String DEFAULT_VERSION_FOR_TEST = "17.0.0";
  public static final int IV_LENGTH_BYTES = 16;
  public static final int KEY_LENGTH_BITS = 512;
  public static final String KEY_TYPE = "PBKDF2WithHmacSHA256";
  public static final int SESSION_TOKEN_SIZE = 32;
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
  public static final boolean DEFAULT_AUTOMATOR_DEBUG = false;
  private static final long serialVersionUID = 3L;

  private static final Logger logger = LogManager.getLogger(ConfigurationV3.class);

  public static final String BUILD_PROPERTIES_FILE = "/settings/build.properties";
  public static final String KEEPER_PROPERTIES_FILE = "/settings/keeper.properties";
  public static final String DEFAULT_SSL_CERTIFICATE_FILE = "/config/ssl-certificate.pfx";
  public static final String DEFAULT_SSL_CERTIFICATE_FILE_FOR_TESTING = "";
  /**
   * VERSION, BUILD and ENCRYPTION_KEY_FILE are non-static and non-transient despite their
   * constant-style names, so each instance carries and serializes its own values.
   */
  public String VERSION = "0.0.1";

  public static final String DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE = "/config/ssl-certificate-password.txt";
  public String BUILD = "614";
  /**
   * Passed together with workingDirectory to ConfigurationManager.loadEncryptionKey when
   * getEncryptionKey or copyEncryptionKey needs to load a key from disk.
   */
  public String ENCRYPTION_KEY_FILE = "/config/encryption.key";

  // Persisted fields set at runtime
  private String automatorHost = DEFAULT_AUTOMATOR_HOST; // host name to use in SAML metadata; should not contain port number
  /**
   * setIsTesting(true) replaces this port and the host with the testing values, 8099 and
   * localhost.
   */
  private int automatorPort = DEFAULT_AUTOMATOR_PORT;
  /**
   * Holds SSL_PROVIDED on a fresh object. setSslMode(String) maps a text label through
   * SSLConfigType.fromLabel, and getConfigurationState and the status builders compare this
   * against SSL_NONE.
   */
  private SSLConfigType sslMode = SSLConfigType.SSL_PROVIDED;

  private boolean IS_TESTING = false;

  /**
   * Persisted text of the IdP metadata. setIdpMetadata(String) fills both this and the transient
   * parsed form, so the parsed form can be rebuilt from this text.
   */
  private String idpMetadataString = "";

  private transient IdentityProviderMetadataForKeycloak idpMetadata;  // metadata in unencrypted form

  /**
   * Persisted raw X.509 bytes. The parsed Certificate at idpSigningCertificate is transient and is
   * set only by the two setIdpSigningCertificate methods.
   */
  private byte[] idpSigningCertificateBytes = null;

  private String workingDirectory;
  /**
   * Non-transient, so the AES key travels with the serialized object. The no-argument constructor
   * fills it, and getEncryptionKey loads or generates one only when this is null.
   */
  private SecretKey encryptionKey = null;

  private byte[] sslCertificateBytes = null;

  private String sslCertificateFilename = "";
  private String sslFilePassword = "";
  private String sslKeyPassword = "";
  private String ssoEntityId = "";
  private boolean isEnabled = true;
  private boolean isInitialized = false;
  private long initializedTimestamp = 0L;
  private long updatedTimestamp = 0L;
  /**
   * Starts at creation time. setEnabled restamps it only when the flag changes, and fullReset sets
   * it to 0.
   */
  private long enabledTimestamp = System.currentTimeMillis();
  private long sslCertificateExpiration = 0L;
  private long numberOfDevicesApproved = 0L;
  private long numberOfDevicesDenied = 0L;
  private long numberOfTeamsApproved = 0L;
  private long numberOfTeamsDenied = 0L;
  private long numberOfTeamMembershipsApproved = 0L;
  private long numberOfTeamMembershipsDenied = 0L;
  private long numberOfErrors = 0L;
  private String samlEmailMapping = "";
  private String samlFirstnameMapping = "";
  private String samlLastnameMapping = "";
  private byte[] enterpriseDataKey = null;
  /**
   * Parsed from BUILD, which is why BUILD must stay declared above this line: instance
   * initializers run in text order. A fresh object therefore starts with id 614, not 0, and counts
   * as master only after setAutomatorId(0L).
   */
  private long automatorId = Long.valueOf(BUILD);
  /**
   * The two enterprise key byte arrays are the persisted form of the keys. isCryptoSetup treats
   * either being non-null as crypto being set up, and the transient parsed keys are derived from
   * them.
   */
  private byte[] ecEnterprisePrivateKeyBytes = null;
  private byte[] rsaEnterprisePrivateKeyBytes = null;
  private boolean persistState = DEFAULT_PERSIST_STATE;
  private boolean disableSniCheck = DEFAULT_DISABLE_SNI_CHECK;
  /**
   * Evaluates to true, because DEFAULT_ENABLE_RATE_LIMITS is false. fullReset restores the same
   * expression.
   */
  private boolean enableRateLimits = !DEFAULT_ENABLE_RATE_LIMITS;
  /**
   * Can stay empty on disk. getSkills adds the DEVICE_APPROVAL skill whenever it finds the set
   * empty.
   */
  private Set<Automator.AutomatorSkill> skills = new HashSet<>();
  private IpAddressRangeList ipAddressesToAllow = new IpAddressRangeList();
  private IpAddressRangeList ipAddressesToDeny = new IpAddressRangeList();

  /**
   * Persisted AES tree key bytes. getEnterpriseTreeKey rebuilds the transient enterpriseTreeKey
   * from them.
   */
  private byte[] enterpriseTreeKeyBytes = null;

  // Transient objects loaded at runtime and not persisted
  private transient ECPrivateKey ecEnterprisePrivateKey = null;
  private transient RSAPrivateKey rsaEnterprisePrivateKey = null;
  private transient Certificate idpSigningCertificate;
  private transient RSAPrivateCrtKeySpec rsaEnterprisePrivateKeySpec = null;
  /**
   * Generated once per construction. After deserialization it is null, and getPublicEncryptionKey
   * or getPrivateEncryptionKey then creates a pair through ECEncryptionUtilFIPS, so the public key
   * differs from the one held before serialization.
   */
  private transient KeyPair encryptionKeyPairEC = EncryptionUtil.generateEccKeyPairUsingBC();
  /**
   * Not persisted. Non-master instances normally read the master's value through
   * getDigitalCertificate, and getStatusResponse reads the master's field directly.
   */
  private transient DigitalCertificate digitalCertificate;
  private transient SecretKey enterpriseTreeKey = null;
  /**
   * Looked up from AutomatorServer.injector when the object is built, so the injector must already
   * exist before any ConfigurationV3 is constructed. getStatusResponse looks it up again when
   * deserialization has left it null.
   */
  private transient SSLUtil sslUtil = AutomatorServer.injector.getInstance(SSLUtil.class);

  /**
   * Generates a random AES key immediately. If generation throws, the error is logged and
   * encryptionKey stays null, so the first getEncryptionKey call loads or generates one instead.
   */
  public ConfigurationV3() {
    try {
      encryptionKey = AesEncryptionUtil.generateKey();
    } catch (Exception ex) {
      logger.error("Error generating encryption key for new configuration: {}", ex.getMessage(), ex);
    }
  }

  /**
   * Chains to the no-argument constructor first, so the generated encryption key exists before the
   * metadata and working directory are assigned.
   */
  public ConfigurationV3(IdentityProviderMetadataForKeycloak idpMetadata, String workingDirectory) {
    this();
    this.idpMetadata = idpMetadata;
    this.workingDirectory = workingDirectory;
  }

  /**
   * setIsTesting runs after the default host and port are in place, so a true flag replaces them
   * with localhost:8099.
   */
  public ConfigurationV3(IdentityProviderMetadataForKeycloak idpMetadata, String workingDirectory, boolean isTesting) {
    this(idpMetadata, workingDirectory);
    setIsTesting(isTesting);
  }

  /**
   * @param idpMetadata Original form of the IdP's metadata
   */
  public ConfigurationV3(IdentityProviderMetadata idpMetadata, String workingDirectory, boolean isTesting) {
    // Converts the older metadata object into the current metadata type before delegating to the
    // two-argument constructor.
    this(IdentityProviderMetadataForKeycloak.convertFromPreviousVersion(idpMetadata), workingDirectory);
    setIsTesting(isTesting);
  }

  /**
   * Copies an older configuration into the V3 format.
   * @param oldConfig The previous configuration instance.
   */
  public static ConfigurationV3 copyFromOldConfiguration(Configuration oldConfig) {
    // Builds a new instance from an older Configuration, using the master configuration's working
    // directory, so the master must already be loadable through ConfigurationManager. For example,
    // an old config with id 0 is treated as master and keeps its SSL mode, certificate and
    // passwords, while one with id 7 takes only the instance-level fields.
    logger.debug("Updating old configuration format for {} to new V3 format", oldConfig.getAutomatorId());
    ConfigurationV3 newConfig = new ConfigurationV3(oldConfig.getIdpMetadata(), ConfigurationManager.getMasterConfiguration().getWorkingDirectory(), oldConfig.isTesting());
    boolean isMasterConfig = (oldConfig.getAutomatorId() == 0L);

    // Always copy over instance-level data
    newConfig.setAutomatorId(oldConfig.getAutomatorId());
    // The setter is declared @Nonnull, so a null host is skipped and the constructor's value
    // (localhost in both normal and testing mode) remains.
    if (oldConfig.getAutomatorHost() != null) {
      newConfig.setAutomatorHost(oldConfig.getAutomatorHost());
    }
    newConfig.setAutomatorPort(oldConfig.getAutomatorPort());
    if (isMasterConfig) {
      newConfig.setSslMode(oldConfig.getSslMode());
      // setSslCertificate calls persistCertificate, which fills a blank filename with
      // DEFAULT_SSL_CERTIFICATE_FILE. The next line then replaces that with the old filename.
      newConfig.setSslCertificate(oldConfig.getSslCertificateBytes());
      newConfig.setSslCertificateFilename(oldConfig.getSslCertificateFilename());
      newConfig.setSslCertificateExpiration(oldConfig.getSslCertificateExpiration());
    }
    newConfig.setSsoEntityId(oldConfig.getSsoEntityId());
    // The order matters here: setEnabled stamps the current time when the flag changes, and the
    // setEnabledTimestamp call below then puts back the old timestamp. Reversing these two calls
    // would lose the copied timestamp.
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

    // Careful! Can be NULL
    newConfig.setDigitalCertificate(oldConfig.getDigitalCertificate());
    // Replaces the key pair generated by the constructor with the old one. A null pair here is
    // regenerated on the first getPublicEncryptionKey or getPrivateEncryptionKey call.
    newConfig.setEncryptionKeyPairEC(oldConfig.getEncryptionKeyPairEC());

    // Runs after construction, so it overwrites the freshly generated AES key whenever the old
    // configuration or the key file supplies one.
    copyEncryptionKey(oldConfig, newConfig);
    if (isMasterConfig && (oldConfig.getSslFilePassword() != null)) {
      // The raw setters store the text as it is. setSslFilePassword would instead treat the value
      // as a path and might replace it with a file's content.
      newConfig.setSslFilePasswordRaw(oldConfig.getSslFilePassword());
    }
    if (isMasterConfig && (oldConfig.getSslKeyPassword(false) != null)) {
      newConfig.setSslKeyPasswordRaw(oldConfig.getSslKeyPassword(false));
    }

    // setEcEnterprisePrivateKeyBytes parses the bytes at once, so a conversion failure is logged
    // here while the bytes are still stored.
    if (oldConfig.getEcEnterprisePrivateKeyBytes() != null) {
      newConfig.setEcEnterprisePrivateKeyBytes(oldConfig.getEcEnterprisePrivateKeyBytes());
    }
    if (oldConfig.getRsaEnterprisePrivateKey() != null) {
      // The RSA key is carried over as its encoded bytes, and setRsaEnterprisePrivateKeyBytes then
      // parses them again through the two formats tried in getRsaEnterprisePrivateKey.
      newConfig.setRsaEnterprisePrivateKeyBytes(oldConfig.getRsaEnterprisePrivateKey().getEncoded());
    }
    return newConfig;
  }

  /**
   * Copies a v2 configuration into the V3 format.
   * @param oldConfig The previous configuration instance.
   */
  public static ConfigurationV3 copyFromOldConfigurationV2toV3(Configuration oldConfig) {
    logger.debug("Updating old v2 configuration {} to new v3 format", oldConfig.getAutomatorId());
    // Matches copyFromOldConfiguration except for two things: the working directory comes from
    // AutomatorServer.serverInstance rather than the master configuration, and the IdP metadata is
    // parsed again from its text.
    ConfigurationV3 newConfig = new ConfigurationV3(oldConfig.getIdpMetadata(), AutomatorServer.serverInstance.getWorkingDirectory(), oldConfig.isTesting());
    boolean isMasterConfig = (oldConfig.getAutomatorId() == 0L);

    // Always copy over instance-level data
    newConfig.setAutomatorId(oldConfig.getAutomatorId());
    if (oldConfig.getAutomatorHost() != null) {
      newConfig.setAutomatorHost(oldConfig.getAutomatorHost());
    }
    newConfig.setAutomatorPort(oldConfig.getAutomatorPort());
    if (isMasterConfig) {
      newConfig.setSslMode(oldConfig.getSslMode());
      newConfig.setSslCertificate(oldConfig.getSslCertificateBytes());
      newConfig.setSslCertificateFilename(oldConfig.getSslCertificateFilename());
      newConfig.setSslCertificateExpiration(oldConfig.getSslCertificateExpiration());
    }
    newConfig.setSsoEntityId(oldConfig.getSsoEntityId());
    // The old parsed metadata loses its entity descriptor when deserialized, so it is parsed
    // again from the stored text.
    newConfig.setIdpMetadata(oldConfig.getIdpMetadataString());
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

    // Careful! Can be NULL
    newConfig.setDigitalCertificate(oldConfig.getDigitalCertificate());
    newConfig.setEncryptionKeyPairEC(oldConfig.getEncryptionKeyPairEC());

    copyEncryptionKey(oldConfig, newConfig);
    if (isMasterConfig && (oldConfig.getSslFilePassword() != null)) {
      newConfig.setSslFilePasswordRaw(oldConfig.getSslFilePassword());
    }
    if (isMasterConfig && (oldConfig.getSslKeyPassword(false) != null)) {
      newConfig.setSslKeyPasswordRaw(oldConfig.getSslKeyPassword(false));
    }

    if (oldConfig.getEcEnterprisePrivateKeyBytes() != null) {
      newConfig.setEcEnterprisePrivateKeyBytes(oldConfig.getEcEnterprisePrivateKeyBytes());
    }
    if (oldConfig.getRsaEnterprisePrivateKey() != null) {
      newConfig.setRsaEnterprisePrivateKeyBytes(oldConfig.getRsaEnterprisePrivateKey().getEncoded());
    }
    return newConfig;
  }

  /**
   * Prefers the old in-memory key. When that is null and the old config is the master or has
   * crypto set up, the key is loaded from ENCRYPTION_KEY_FILE. For example, a null key on id 5
   * without crypto keeps the random key generated by the new object's constructor.
   */
  private static void copyEncryptionKey(Configuration oldConfig, ConfigurationV3 newConfig) {
    SecretKey oldKey = oldConfig.getStoredEncryptionKey();
    if (oldKey != null) {
      newConfig.setEncryptionKey(oldKey);
    } else if ((oldConfig.getAutomatorId() == 0L) || oldConfig.isCryptoSetup()) {
      // Uses the new object's working directory, which its constructor set. A null result leaves
      // the generated key in place.
      SecretKey legacyKey = ConfigurationManager.loadEncryptionKey(newConfig.getWorkingDirectory(), newConfig.ENCRYPTION_KEY_FILE);
      if (legacyKey != null) {
        newConfig.setEncryptionKey(legacyKey);
      }
    }
  }

  public String getAutomatorHost() {
    return this.automatorHost;
  }

  /**
   * Stores the value without checking it. The field comment asks for a bare host name, because the
   * host is used in SAML metadata.
   */
  public ConfigurationV3 setAutomatorHost(@Nonnull String newValue) {
    this.automatorHost = newValue;
    return this;
  }

  public int getAutomatorPort() {
    return this.automatorPort;
  }

  public ConfigurationV3 setAutomatorPort(int newValue) {
    this.automatorPort = newValue;
    return this;
  }

  /**
   * Only true changes the host and port. Passing false leaves whatever host and port are already
   * set, for example keeping localhost:8099 from an earlier true.
   */
  public ConfigurationV3 setIsTesting(boolean newValue) {
    this.IS_TESTING = newValue;
    if (this.IS_TESTING) {
      this.automatorHost = DEFAULT_AUTOMATOR_HOST_FOR_TESTING;
      this.automatorPort = DEFAULT_AUTOMATOR_PORT_FOR_TESTING;
    }
    return this;
  }

  public boolean isTesting() {
    return this.IS_TESTING;
  }

  public boolean isPersistingState() {
    return persistState;
  }

  public void setPersistState(boolean newValue) {
    this.persistState = newValue;
  }

  public boolean isDisableSniCheck() {
    return disableSniCheck;
  }

  public void setDisableSniCheck(boolean newValue) {
    this.disableSniCheck = newValue;
  }

  public boolean isEnableRateLimits() {
    return enableRateLimits;
  }

  public void setEnableRateLimits(boolean newValue) {
    this.enableRateLimits = newValue;
  }

  /**
   * If an encryption key has not already been generated, load the key from the saved file,
   * or generate a new one if none can be loaded.
   *
   * @return the encryption key, or null if one could not be generated
   */
  public SecretKey getEncryptionKey() {
    // Returns the cached key when there is one. Otherwise the master (id 0) or an instance with
    // crypto set up tries the key file, and any instance still without a key generates a fresh AES
    // key. For example, id 3 without enterprise key bytes skips the file and generates a key. The
    // result is null only if loading and generation both fail.
    if (encryptionKey != null) {
      return encryptionKey;
    }
    if ((this.automatorId == 0L) || isCryptoSetup()) {
      this.encryptionKey = ConfigurationManager.loadEncryptionKey(this.workingDirectory, this.ENCRYPTION_KEY_FILE);
    }
    if (encryptionKey == null) {
      logger.info("Generating unique encryption key");
      try {
        this.encryptionKey = AesEncryptionUtil.generateKey();
      } catch (Exception ex) {
        logger.error("Error generating new encryption key: {}", ex.getMessage(), ex);
      }
    }
    return encryptionKey;
  }

  // Returns the current key without loading one from a file or generating a new one
  public SecretKey getStoredEncryptionKey() {
    return encryptionKey;
  }

  public ConfigurationV3 setEncryptionKey(SecretKey encryptionKey) {
    this.encryptionKey = encryptionKey;
    return this;
  }

  public byte[] getEcEnterprisePrivateKeyBytes() {
    return ecEnterprisePrivateKeyBytes;
  }

  /**
   * Clears the cached parsed key before parsing the new bytes; without that, the getter would keep
   * returning the previous key. On failure the bytes stay stored, so isCryptoSetup still reports
   * true.
   */
  public ConfigurationV3 setEcEnterprisePrivateKeyBytes(byte[] newValue) {
    this.ecEnterprisePrivateKeyBytes = newValue;
    this.ecEnterprisePrivateKey = null;
    getEcEnterprisePrivateKey();
    return this;
  }

  /**
   * Parses lazily and caches the result. While conversion keeps failing, each call retries and
   * logs again, and the method returns null.
   */
  public ECPrivateKey getEcEnterprisePrivateKey() {
    if ((this.ecEnterprisePrivateKey == null) && (this.ecEnterprisePrivateKeyBytes != null)) {
      try {
        this.ecEnterprisePrivateKey = ECEncryptionUtilFIPS.convertToEcPrivateKey(this.ecEnterprisePrivateKeyBytes);
      } catch (Exception ex) {
        logger.error("Unable to convert Enterprise Key bytes to an enterprise private key: {}", ex.getMessage());
      }
    }
    return ecEnterprisePrivateKey;
  }

  /**
   * The RSA bytes may be in either of two encodings. The first attempt builds an
   * RSAPrivateCrtKeySpec and turns it into a key with the provider's KeyFactory, caching both
   * results. If any step throws, convertToRsaPrivateKey2 tries the second format. The method
   * returns null only when there are no bytes or both formats fail.
   */
  public RSAPrivateKey getRsaEnterprisePrivateKey() {

    // If there is an RSA private key, use that.
    if (this.rsaEnterprisePrivateKey != null) {
      return this.rsaEnterprisePrivateKey;
    }

    // If we haven't yet created a private key spec from the bytes, try doing so.
    // This crypto stuff works funny, we aren't actually creating a private key until the spec is
    // converted with an RSA KeyFactory.
    try {
      if ((this.rsaEnterprisePrivateKeySpec == null) && (this.rsaEnterprisePrivateKeyBytes != null)) {
        this.rsaEnterprisePrivateKeySpec = EncryptionUtil.convertToRsaPrivateKey(this.rsaEnterprisePrivateKeyBytes);
      }

      // If there is a spec, use it to generate a private key.
      if (rsaEnterprisePrivateKeySpec != null) {
        // Uses EncryptionConstants.JCE_PROVIDER rather than the default provider, so that provider
        // must be registered, or this throws and the second format is tried.
        KeyFactory fact = KeyFactory.getInstance("RSA", EncryptionConstants.JCE_PROVIDER);
        this.rsaEnterprisePrivateKey = (RSAPrivateKey) fact.generatePrivate(this.rsaEnterprisePrivateKeySpec);
      }

      return this.rsaEnterprisePrivateKey;

    } catch (Exception e) {
      // A cached spec that fails in generatePrivate is not cleared, so every later call repeats
      // the failing first path before this fallback runs.
      try {
        if (this.rsaEnterprisePrivateKeyBytes == null) {
          return null;
        }
        this.rsaEnterprisePrivateKey = (RSAPrivateKey) EncryptionUtil.convertToRsaPrivateKey2(this.rsaEnterprisePrivateKeyBytes);
        return this.rsaEnterprisePrivateKey;
      } catch (Exception ex) {
        logger.debug("Unable to decrypt RSA key from Keeper after trying two different formats", ex);
        return null;
      }
    }
  }

  /**
   * Both cached forms must be cleared before the eager parse. Otherwise getRsaEnterprisePrivateKey
   * would return the key or spec derived from the old bytes.
   */
  public ConfigurationV3 setRsaEnterprisePrivateKeyBytes(byte[] newValue) {
    this.rsaEnterprisePrivateKeyBytes = newValue;
    this.rsaEnterprisePrivateKeySpec = null;
    this.rsaEnterprisePrivateKey = null;
    getRsaEnterprisePrivateKey();
    return this;
  }

  public long getAutomatorId() {
    return this.automatorId;
  }

  public ConfigurationV3 setAutomatorId(long automatorId) {
    this.automatorId = automatorId;
    return this;
  }

  /**
   * Get the SSL certificate of this configuration.
   * Non-base configurations without their own certificate fall back to the master configuration's.
   *
   * @return DigitalCertificate, possibly null
   */
  public DigitalCertificate getDigitalCertificate() {
    // A non-master instance without its own certificate returns the master's. The master, with id
    // 0, returns its own field, which may be null.
    if ((automatorId != 0L) && (digitalCertificate == null)) {
      return ConfigurationManager.getMasterConfiguration().getDigitalCertificate();
    }
    return digitalCertificate;
  }

  /**
   * Reads only this instance's fields, with no master fallback. A non-master instance without its
   * own bytes and certificate therefore reports false even when the master has a certificate.
   */
  public boolean hasSSLCertificate() {
    return (sslCertificateBytes != null) && (sslCertificateBytes.length > 0) &&
            (digitalCertificate != null) && !digitalCertificate.isEmpty();
  }

  public ConfigurationV3 setDigitalCertificate(DigitalCertificate newValue) {
    this.digitalCertificate = newValue;
    return this;
  }

  public Optional<String> getIdpEntityId() {
    // Returns empty when the transient metadata is null, for example after deserialization. Unlike
    // getIdpMetadata, it does not create a metadata object.
    return Optional.ofNullable(this.idpMetadata).map(IdentityProviderMetadataForKeycloak::getEntityId);
  }

  public String getSslCertificateFilename() {
    // Falls back to the master only on null. The field starts as the empty string, which counts as
    // set and is returned as is.
    if ((automatorId != 0L) && (this.sslCertificateFilename == null)) {
      return ConfigurationManager.getMasterConfiguration().getSslCertificateFilename();
    }
    return this.sslCertificateFilename;
  }

  public ConfigurationV3 setSslCertificateFilename(String newValue) {
    if (this.automatorId != 0L) {
      logger.debug("WARNING: setting SSL certificate filename for non-base configuration");
    }
    this.sslCertificateFilename = newValue;
    return this;
  }

  public String getSslFilePassword() {
    return getSslFilePassword(false);
  }

  /**
   * The argument is either a path to a password file or the password itself. For example,
   * "config/pw.txt", when that file exists inside the working directory, yields its trimmed
   * content, while "secret", which names no file, is stored literally. Null is ignored and leaves
   * the previous value.
   */
  public ConfigurationV3 setSslFilePassword(String newValue) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL file password for non-base configuration");
    }
    if (newValue == null) {
      logger.error("Received NULL for the sslFilePassword. Ignoring.");
      return this;
    }

    // Validate that file path is within working directory to prevent path traversal attacks
    String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
    // A value whose path falls outside the working directory is never opened as a file and is kept
    // verbatim as the password.
    if (!SSLUtil.isPathWithinWorkingDirectory(workingDirectory, newValue)) {
      logger.warn("Rejecting SSL password path outside working directory");
      // Still store the raw value as-is for backward compatibility
      this.sslFilePassword = newValue;
      return this;
    }

    // java.io.File(parent, child) resolves even an absolute child such as
    // "/config/ssl-certificate-password.txt" beneath the working directory.
    File passwordFile = new File(workingDirectory, newValue);
    if (passwordFile.exists() && passwordFile.isFile()) {
      try {
        this.sslFilePassword = Files.readString(Paths.get(passwordFile.toURI()));
        this.sslFilePassword = this.sslFilePassword.trim();
        logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
      } catch (Exception ex) {
        // Only log error if the file value seems like it was meant to be a filename
        if (newValue.startsWith("/") || newValue.startsWith("config")) {
          logger.info("Unable to read SSL password file {}: {}", passwordFile.getAbsolutePath(), ex.getMessage(), ex);
        }
        // If the read fails, the path text itself becomes the password. The preceding log line is
        // written only for values starting with "/" or "config".
        this.sslFilePassword = newValue;
      }
    } else {
      this.sslFilePassword = newValue;
    }
    return this;
  }

  /**
   * A non-master instance with a null password copies the master's value, which is read without
   * forcing a file load. With forceLoad, a still-null password is read from the default password
   * file and trimmed. The result is never null: it is "" when nothing is found.
   */
  public String getSslFilePassword(boolean forceLoad) {
    if ((automatorId != 0) && (this.sslFilePassword == null)) {
      this.sslFilePassword = ConfigurationManager.getMasterConfiguration().getSslFilePassword();
    }
    if (this.sslFilePassword != null) {
      return this.sslFilePassword;
    }
    if (forceLoad) {
      File passwordFile = new File(getWorkingDirectory(), DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
      if (passwordFile.exists() && passwordFile.isFile()) {
        try {
          this.sslFilePassword = Files.readString(Paths.get(passwordFile.toURI()));
          this.sslFilePassword = this.sslFilePassword.trim();
          logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
        } catch (Exception ex) {
          logger.error("Unable to read SSL password file {}: {}", DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE, ex.getMessage(), ex);
        }
      }
    }
    if (this.sslFilePassword == null) {
      this.sslFilePassword = "";
    }
    return this.sslFilePassword;
  }

  public void saveSslFilePassword() {
    if (automatorId != 0) {
      logger.debug("WARNING: saving SSL password file for non-base configuration");
    }
    logger.trace("NOT saving SSL password file");
  }

  /**
   * Follows the same steps as getSslFilePassword(boolean), except that forceLoad is also passed
   * through to the master's lookup.
   */
  public String getSslKeyPassword(boolean forceLoad) {
    if ((automatorId != 0) && (this.sslKeyPassword == null)) {
      this.sslKeyPassword = ConfigurationManager.getMasterConfiguration().getSslKeyPassword(forceLoad);
    }
    if (this.sslKeyPassword != null) {
      return this.sslKeyPassword;
    }
    if (forceLoad) {
      File passwordFile = new File(getWorkingDirectory(), DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
      if (passwordFile.exists() && passwordFile.isFile()) {
        try {
          this.sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
          this.sslKeyPassword = this.sslKeyPassword.trim();
          logger.info("Loaded SSL password from {}", passwordFile.getAbsolutePath());
        } catch (Exception ex) {
          logger.error("Unable to read SSL Key password file {}: {}", DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE, ex.getMessage(), ex);
        }
      }
    }
    if (this.sslKeyPassword == null) {
      this.sslKeyPassword = "";
    }
    return this.sslKeyPassword;
  }

  /**
   * Like setSslFilePassword, except when newValue names no existing file: then, if the default
   * password file exists, its content is used instead of newValue. For example, "secret" with no
   * such file and an existing default file becomes the default file's trimmed content, not
   * "secret".
   */
  public ConfigurationV3 setSslKeyPassword(String newValue) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL key password for non-base configuration");
    }
    if (newValue == null) {
      logger.error("Received NULL for the sslKeyPassword. Ignoring.");
      return this;
    }

    // Validate that file path is within working directory to prevent path traversal attacks
    String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
    if (!SSLUtil.isPathWithinWorkingDirectory(workingDirectory, newValue)) {
      logger.warn("Rejecting SSL key password path outside working directory");
      // Still store the raw value as-is for backward compatibility
      this.sslKeyPassword = newValue;
      return this;
    }

    File passwordFile = new File(workingDirectory, newValue);
    if (passwordFile.exists() && passwordFile.isFile()) {
      try {
        this.sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
        this.sslKeyPassword = this.sslKeyPassword.trim();
        logger.info("Loaded SSL Key password from {}", passwordFile.getAbsolutePath());
      } catch (Exception ex) {
        // Do not log potentially sensitive password-related error details
        this.sslKeyPassword = newValue;
      }
      // Returning here prevents the default-file lookup below from replacing a password that was
      // read from the named file.
      return this;
    }
    // Fall back to the default password file location
    passwordFile = new File(workingDirectory, DEFAULT_SSL_CERTIFICATE_PASSWORD_FILE);
    if (passwordFile.exists() && passwordFile.isFile()) {
      try {
        this.sslKeyPassword = Files.readString(Paths.get(passwordFile.toURI()));
        this.sslKeyPassword = this.sslKeyPassword.trim();
        logger.info("Loaded SSL KEY password from {}", passwordFile.getAbsolutePath());
      } catch (Exception ex) {
        // Do not log potentially sensitive password-related error details
        this.sslKeyPassword = newValue;
      }
      return this;
    }
    // newValue is kept literally only when neither the named file nor the default file exists.
    this.sslKeyPassword = newValue;
    return this;
  }

  /**
   * These two are here so that someone can call
   * configuration.setSslFilePasswordRaw(Configuration.getSslFilePassword(false))
   * to force transient data to be saved in the configuration
   *
   * @param newValue Value to use
   */
  public ConfigurationV3 setSslFilePasswordRaw(String newValue) {
    // Null becomes "", so the getters' master fallback, which applies only to null, is bypassed
    // after a raw set.
    this.sslFilePassword = (newValue == null) ? "" : newValue;
    return this;
  }

  public ConfigurationV3 setSslKeyPasswordRaw(String newValue) {
    this.sslKeyPassword = (newValue == null) ? "" : newValue;
    return this;
  }

  public boolean isEnabled() {
    return this.isEnabled;
  }

  /**
   * Stamps enabledTimestamp only when the flag changes, so repeated calls keep the first time.
   */
  public ConfigurationV3 setEnabled(boolean isEnabled) {
    if (this.isEnabled != isEnabled) {
      this.isEnabled = isEnabled;
      this.enabledTimestamp = System.currentTimeMillis();
    }
    return this;
  }

  public SSLConfigType getSslMode() {
    return this.sslMode;
  }

  public ConfigurationV3 setSslMode(SSLConfigType newValue) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL mode for non-base configuration");
    }
    this.sslMode = newValue;
    return this;
  }

  public ConfigurationV3 setSslMode(String mode) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL mode for non-base configuration");
    }
    this.sslMode = SSLConfigType.fromLabel(mode);
    return this;
  }

  public boolean isInitialized() {
    return this.isInitialized;
  }

  public ConfigurationV3 setInitialized(boolean isInitialized) {
    this.isInitialized = isInitialized;
    return this;
  }

  public long getInitializedTimestamp() {
    return this.initializedTimestamp;
  }

  public ConfigurationV3 setInitializedTimestamp(long initializedTimestamp) {
    this.initializedTimestamp = initializedTimestamp;
    return this;
  }

  public long getUpdatedTimestamp() {
    return this.updatedTimestamp;
  }

  public ConfigurationV3 setUpdatedTimestamp(long updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
    return this;
  }

  public long getEnabledTimestamp() {
    return this.enabledTimestamp;
  }

  public ConfigurationV3 setEnabledTimestamp(long enabledTimestamp) {
    this.enabledTimestamp = enabledTimestamp;
    return this;
  }

  public long getSslCertificateExpiration() {
    return this.sslCertificateExpiration;
  }

  public ConfigurationV3 setSslCertificateExpiration(long sslCertificateExpiration) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL certificate expiration for non-base configuration");
    }
    this.sslCertificateExpiration = sslCertificateExpiration;
    return this;
  }

  synchronized public long getNumberOfTeamMembershipsApproved() {
    return this.numberOfTeamMembershipsApproved;
  }

  /**
   * The counter methods synchronize on this object, so concurrent approvals do not lose
   * increments. The values are plain longs and wrap silently on overflow.
   */
  synchronized public ConfigurationV3 setNumberOfTeamMembershipsApproved(long numberOfTeamMembershipsApproved) {
    this.numberOfTeamMembershipsApproved = numberOfTeamMembershipsApproved;
    return this;
  }

  synchronized public long incrementNumberOfTeamMembershipsApproved() {
    return ++this.numberOfTeamMembershipsApproved;
  }

  /**
   * Adds the increment and returns the new total. For example, 5 plus an increment of 3 stores and
   * returns 8, and a negative increment lowers the count.
   */
  synchronized public long incrementNumberOfTeamMembershipsApproved(long increment) {
    this.numberOfTeamMembershipsApproved = this.numberOfTeamMembershipsApproved + increment;
    return this.numberOfTeamMembershipsApproved;
  }

  synchronized public long getNumberOfTeamMembershipsDenied() {
    return this.numberOfTeamMembershipsDenied;
  }

  synchronized public ConfigurationV3 setNumberOfTeamMembershipsDenied(long numberOfTeamMembershipsDenied) {
    this.numberOfTeamMembershipsDenied = numberOfTeamMembershipsDenied;
    return this;
  }

  synchronized public long incrementNumberOfTeamMembershipsDenied() {
    return ++this.numberOfTeamMembershipsDenied;
  }

  synchronized public long incrementNumberOfTeamMembershipsDenied(long increment) {
    this.numberOfTeamMembershipsDenied = this.numberOfTeamMembershipsDenied + increment;
    return this.numberOfTeamMembershipsDenied;
  }
  
  synchronized public long getNumberOfDevicesApproved() {
    return this.numberOfDevicesApproved;
  }

  synchronized public ConfigurationV3 setNumberOfDevicesApproved(long numberOfDevicesApproved) {
    this.numberOfDevicesApproved = numberOfDevicesApproved;
    return this;
  }

  synchronized public long incrementNumberOfDevicesApproved() {
    return ++this.numberOfDevicesApproved;
  }

  synchronized public long getNumberOfDevicesDenied() {
    return this.numberOfDevicesDenied;
  }

  synchronized public ConfigurationV3 setNumberOfDevicesDenied(long numberOfDevicesDenied) {
    this.numberOfDevicesDenied = numberOfDevicesDenied;
    return this;
  }

  synchronized public long incrementNumberOfDevicesDenied() {
    return ++this.numberOfDevicesDenied;
  }

  public long getNumberOfErrors() {
    return this.numberOfErrors;
  }

  public ConfigurationV3 setNumberOfErrors(long numberOfErrors) {
    this.numberOfErrors = numberOfErrors;
    return this;
  }

  synchronized public long incrementNumberOfErrors() {
    return ++this.numberOfErrors;
  }

  public String getSsoEntityId() {
    return ssoEntityId;
  }

  public ConfigurationV3 setSsoEntityId(String ssoEntityId) {
    this.ssoEntityId = ssoEntityId;
    return this;
  }

  /**
   * Get the SAML Metadata for the Identity Provider, creating an empty one if none is set.
   *
   * @return The IdpMetadata for Keycloak
   */
  public IdentityProviderMetadataForKeycloak getIdpMetadata() {
    // Never returns null. When the transient metadata is missing, for example after
    // deserialization or fullReset, an empty object is created and kept, so later calls see that
    // same object.
    if (this.idpMetadata == null) {
      this.idpMetadata = new IdentityProviderMetadataForKeycloak();
    }
    return this.idpMetadata;
  }

  /**
   * The text is stored first, even if parsing fails. A non-ASCII character only triggers a warning
   * with its position. An empty string keeps the previous parsed object.
   */
  public ConfigurationV3 setIdpMetadata(String metadataString) {
    this.idpMetadataString = metadataString;
    int pos = TextUtil.findNonAscii(metadataString);
    if (pos >= 0) {
      logger.warn("WARNING: IdP Metadata contains a non-ASCII character at position {}", pos);
    }
    if (!StringUtils.isEmpty(metadataString)) {
      try {
        // A new object replaces the old metadata before parsing, so a parse failure leaves this
        // new object in place, not the previous metadata.
        this.idpMetadata = new IdentityProviderMetadataForKeycloak();
        this.idpMetadata.parseMetadataDocument(metadataString);
      } catch (Exception ex) {
        logger.error("Error loading IdP metadata: {}", ex.getMessage(), ex);
      }
    }
    return this;
  }

  public ConfigurationV3 setIdpMetadata(IdentityProviderMetadataForKeycloak newValue) {
    this.idpMetadata = newValue;
    return this;
  }

  /**
   * Get the Identity Provider's certificate
   * This can be persisted.
   *
   * @return bytes containing the Identity Provider's certificate
   */
  public byte[] getIdpSigningCertificateBytes() {
    return idpSigningCertificateBytes;
  }

  /**
   * Get the Identity Provider's metadata as a string
   * This can be persisted.
   *
   * @return a string containing the Identity Provider's metadata
   */
  public String getIdpMetadataString() {
    return this.idpMetadataString;
  }

  @Nonnull
  public List<Certificate> getIdpSigningCertificates() {
    // Returns the metadata's own list rather than a copy, so a caller that changes it changes the
    // metadata's certificates. When nothing is available, a new empty list is returned instead of
    // null.
    if ((this.idpMetadata != null) && (this.idpMetadata.getSigningCertificates() != null)) {
      return this.idpMetadata.getSigningCertificates();
    }
    return new ArrayList<>();
  }

  /**
   * set the Identity Provider's certificate
   * can be persisted.
   *
   * @return ConfigurationV3 object which called the method.
   */
  public ConfigurationV3 setIdpSigningCertificate(byte[] x509CertificateBytes) throws CertificateException {
    // Null or empty input clears both the bytes and the parsed certificate. It does not remove
    // certificates already added to the metadata.
    if ((x509CertificateBytes == null) || (x509CertificateBytes.length == 0)) {
      this.idpSigningCertificateBytes = null;
      this.idpSigningCertificate = null;
      return this;
    }

    // The bytes are stored before parsing, so if generateCertificate throws CertificateException,
    // that exception reaches the caller with the bytes already assigned.
    this.idpSigningCertificateBytes = x509CertificateBytes;
    try (ByteArrayInputStream bis = new ByteArrayInputStream(x509CertificateBytes)) {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      this.idpSigningCertificate = cf.generateCertificate(bis);
      // Also adds the certificate to the metadata's signing list, creating empty metadata through
      // getIdpMetadata if none is set.
      getIdpMetadata().addSigningCertificate((X509Certificate) this.idpSigningCertificate);
      logger.debug("IdP signing cert is loaded.");
    } catch (IOException iox) {
      logger.error("Error setting IdP certificate: {}", iox.getMessage(), iox);
    }
    return this;
  }

  /**
   * Set the Identity Provider's certificate
   *
   * @return ConfigurationV3 object which called the method.
   */
  public ConfigurationV3 setIdpSigningCertificate(Certificate x509Certificate) {
    // Sets only the transient certificate. The persisted bytes and the metadata's signing list are
    // left unchanged.
    this.idpSigningCertificate = x509Certificate;
    return this;
  }

  public ConfigurationV3 setSslCertificate(byte[] certificateBytes) {
    if (this.automatorId != 0) {
      logger.debug("WARNING: setting SSL certificate for non-base configuration");
    }
    this.sslCertificateBytes = certificateBytes;
    persistCertificate();
    return this;
  }

  public byte[] getSslCertificateBytes() {
    return this.sslCertificateBytes;
  }

  protected void persistCertificate() {
    // Gives a blank filename the default .pfx path but writes nothing to disk. The certificate
    // lives only in the serialized bytes.
    if (StringUtils.isBlank(this.sslCertificateFilename)) {
      this.sslCertificateFilename = DEFAULT_SSL_CERTIFICATE_FILE;
    }
    logger.trace("NOT saving SSL certificate to a file");
  }

  /**
   * Returns the same field as getSamlEmailMapping.
   */
  public String getEmailAttribute() {
    return this.samlEmailMapping;
  }

  public String getSamlFirstnameMapping() {
    return this.samlFirstnameMapping;
  }

  public ConfigurationV3 setSamlFirstnameMapping(String samlFirstnameMapping) {
    this.samlFirstnameMapping = samlFirstnameMapping;
    return this;
  }

  public String getSamlLastnameMapping() {
    return this.samlLastnameMapping;
  }

  public ConfigurationV3 setSamlLastnameMapping(String samlLastnameMapping) {
    this.samlLastnameMapping = samlLastnameMapping;
    return this;
  }

  public byte[] getEnterpriseDataKey() {
    return enterpriseDataKey;
  }

  public ConfigurationV3 setEnterpriseDataKey(byte[] enterpriseDataKey) {
    this.enterpriseDataKey = enterpriseDataKey;
    return this;
  }

  public String getSamlEmailMapping() {
    return this.samlEmailMapping;
  }

  public ConfigurationV3 setSamlEmailMapping(String samlEmailMapping) {
    this.samlEmailMapping = samlEmailMapping;
    return this;
  }

  public KeyPair getEncryptionKeyPairEC() {
    return this.encryptionKeyPairEC;
  }

  public ConfigurationV3 setEncryptionKeyPairEC(KeyPair newValue) {
    this.encryptionKeyPairEC = newValue;
    return this;
  }

  /**
   * Synchronized so that two threads finding the pair null do not create two different pairs. It
   * returns null only if generateEcKeyPair itself yields null.
   */
  synchronized public PublicKey getPublicEncryptionKey() {
    if (this.encryptionKeyPairEC == null) {
      this.encryptionKeyPairEC = ECEncryptionUtilFIPS.generateEcKeyPair();
    }
    if (this.encryptionKeyPairEC != null) {
      return this.encryptionKeyPairEC.getPublic();
    }
    return null;
  }

  synchronized public PrivateKey getPrivateEncryptionKey() {
    if (this.encryptionKeyPairEC == null) {
      this.encryptionKeyPairEC = ECEncryptionUtilFIPS.generateEcKeyPair();
    }
    if (this.encryptionKeyPairEC != null) {
      return this.encryptionKeyPairEC.getPrivate();
    }
    return null;
  }

  /**
   * Sends the public key with the DER wrapper removed. The cast requires the pair to hold an EC
   * key, which both the construction-time and lazy generators are relied on to produce.
   */
  public Automator.AutomatorResponse.Builder getAutomatorResponse() {
    return Automator.AutomatorResponse.newBuilder()
            .setEnabled(this.isEnabled)
            .setTimestamp(System.currentTimeMillis())
            .setAutomatorId(this.automatorId)
            .setAutomatorPublicEccKey(ByteString.copyFrom(ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) this.getPublicEncryptionKey())));
  }

  public Automator.StatusResponse.Builder getStatusResponse() {
    return getStatusResponse(false, false);
  }

  /**
   * Copies the counters and timestamps. With fullResponse it embeds a not-initialized response
   * that leaves out the config blob. SSL certificate details come from the master and only when
   * its mode is not SSL_NONE.
   */
  public Automator.StatusResponse.Builder getStatusResponse(boolean fullResponse, boolean sendConfig) {
    Automator.StatusResponse.Builder builder = Automator.StatusResponse.newBuilder()
            .setEnabledTimestamp(this.enabledTimestamp)
            .setInitialized(isInitialized())
            .setNumberOfDevicesApproved(this.numberOfDevicesApproved)
            .setNumberOfDevicesDenied(this.numberOfDevicesDenied)
            .setNumberOfTeamsApproved(this.numberOfTeamsApproved)
            .setNumberOfTeamsDenied(this.numberOfTeamsDenied)
            .setNumberOfTeamMembershipsApproved(this.numberOfTeamMembershipsApproved)
            .setNumberOfTeamMembershipsDenied(this.numberOfTeamMembershipsDenied)
            .setNumberOfErrors(this.numberOfErrors)
            .setInitializedTimestamp(this.initializedTimestamp)
            .setUpdatedTimestamp(this.updatedTimestamp);
    if (fullResponse) {
      builder.setNotInitializedResponse(getNotInitializedResponse(false));
    }
    // Restores the injector-provided helper when the transient field is null after
    // deserialization.
    if (this.sslUtil == null) {
      this.sslUtil = AutomatorServer.injector.getInstance(SSLUtil.class);
    }
    ConfigurationV3 masterConfiguration = ConfigurationManager.getMasterConfiguration();
    if (!masterConfiguration.getSslMode().equals(SSLConfigType.SSL_NONE) && (masterConfiguration.digitalCertificate != null)) {
      // Inspects each certificate for this instance's id and SSO entity id. Certificates that
      // inspectCertificate returns empty for are dropped, so the list can be shorter than the
      // master's certificate list.
      masterConfiguration.digitalCertificate.getCertificates().stream()
              .map(cert -> this.sslUtil.inspectCertificate(this.automatorId, this.ssoEntityId, cert))
              .filter(Optional::isPresent)
              .map(certInfo -> certInfo.get().toProtobuff(this.ssoEntityId))
              .forEach(builder::addSslCertificateInfo);
      builder.setSslCertificateExpiration(masterConfiguration.getSslCertificateExpiration());
    }
    if (sendConfig) {
      // Adds this configuration's persisted state, encrypted with AES-GCM under the master
      // encryption key. A null result is simply omitted.
      byte[] config = ConfigurationManager.getPersistedState(this, EncryptionType.AES_GCM, ConfigurationManager.getMasterEncryptionKey());
      if (config != null) {
        builder.setConfig(ByteString.copyFrom(config));
      }
    }
    return builder;
  }

  /**
   * @param oldConfiguration The old configuration format
   * @return The new configuration format
   */
  public static ConfigurationV3 convertFromPreviousVersion(Configuration oldConfiguration) {
    return copyFromOldConfigurationV2toV3(oldConfiguration);
  }

  /**
   * The public key and transmission key come from this instance, while the certificate filename,
   * both passwords and the PKCS12 certificate bytes come from the master. Missing master bytes are
   * logged as an error only in the SSL_PROVIDED and SSL_SELF_SIGNED modes, and the response is
   * still built.
   */
  public Automator.NotInitializedResponse getNotInitializedResponse(boolean sendConfig) {
    ConfigurationV3 masterConfiguration = ConfigurationManager.getMasterConfiguration();
    Automator.NotInitializedResponse.Builder builder = Automator.NotInitializedResponse.newBuilder()
            .setAutomatorPublicKey(ByteString.copyFrom(ECEncryptionUtilFIPS.getEcPublicKeyBytesWithoutDER((ECPublicKey) this.getPublicEncryptionKey())))
            .setAutomatorTransmissionKey(ByteString.copyFrom(getEncryptionKey().getEncoded()))
            .setSigningCertificateFilename(masterConfiguration.getSslCertificateFilename())
            .setSigningCertificateFormat(Automator.CertificateFormat.PKCS12)
            .setSigningCertificatePassword(masterConfiguration.getSslFilePassword())
            .setSigningKeyPassword(masterConfiguration.getSslKeyPassword(false));
    if (masterConfiguration.getSslCertificateBytes() != null) {
      builder.setSigningCertificate(ByteString.copyFrom(masterConfiguration.getSslCertificateBytes()));
    } else if (masterConfiguration.getSslMode().equals(SSLConfigType.SSL_PROVIDED) || masterConfiguration.getSslMode().equals(SSLConfigType.SSL_SELF_SIGNED)) {
      logger.error("SSL certificate not available to send to Keeper");
    }
    if (sendConfig) {
      byte[] config = ConfigurationManager.getPersistedState(this, EncryptionType.AES_GCM, ConfigurationManager.getMasterEncryptionKey());
      if (config != null) {
        builder.setConfig(ByteString.copyFrom(config));
      }
    }
    return builder.build();
  }

  /**
   * Returns this instance to an uninitialized, disabled state with fresh EC transport keys. The
   * id, host, port, SSL mode, working directory, AES encryption key and skills are kept.
   */
  public void fullReset() {
    this.ecEnterprisePrivateKeyBytes = null;
    this.ecEnterprisePrivateKey = null;
    // Generates a new pair at once rather than nulling it, so the next public-key request gets the
    // new pair.
    this.encryptionKeyPairEC = EncryptionUtil.generateEccKeyPairUsingBC();
    this.enabledTimestamp = 0L;
    this.enterpriseDataKey = null;
    this.idpMetadataString = "";
    this.idpMetadata = null;
    this.idpSigningCertificateBytes = null;
    this.idpSigningCertificate = null;
    this.initializedTimestamp = 0L;
    // Clears the existing list objects in place instead of replacing them.
    this.ipAddressesToAllow.clear();
    this.ipAddressesToDeny.clear();
    this.isEnabled = false;
    this.isInitialized = false;
    this.numberOfDevicesApproved = 0L;
    this.numberOfDevicesDenied = 0L;
    this.numberOfErrors = 0L;
    this.rsaEnterprisePrivateKeyBytes = null;
    this.rsaEnterprisePrivateKeySpec = null;
    this.rsaEnterprisePrivateKey = null;
    this.samlEmailMapping = "";
    this.samlFirstnameMapping = "";
    this.samlLastnameMapping = "";
    this.sslCertificateBytes = null;
    this.sslCertificateExpiration = 0L;
    this.sslFilePassword = "";
    this.sslKeyPassword = "";
    this.ssoEntityId = "";
    this.persistState = DEFAULT_PERSIST_STATE;
    this.disableSniCheck = DEFAULT_DISABLE_SNI_CHECK;
    this.enableRateLimits = !DEFAULT_ENABLE_RATE_LIMITS;
    this.updatedTimestamp = 0L;
    this.digitalCertificate = null;
  }

  public boolean isCryptoSetup() {
    return (this.ecEnterprisePrivateKeyBytes != null) || (this.rsaEnterprisePrivateKeyBytes != null);
  }

  /**
   * Checks run in a fixed order: crypto first, then initialization. For example, an instance with
   * key bytes but isInitialized false returns NEEDS_INITIALIZATION. A master using SSL without any
   * certificate only logs a warning and still reports RUNNING.
   */
  public Automator.AutomatorState getConfigurationState() {
    if (!isCryptoSetup()) {
      return Automator.AutomatorState.NEEDS_CRYPTO_STEP_1;
    }
    if (!isInitialized()) {
      return Automator.AutomatorState.NEEDS_INITIALIZATION;
    }

    // Only the base configuration is expected to hold the SSL certificate
    if ((this.automatorId == 0) && !this.sslMode.equals(SSLConfigType.SSL_NONE) && (getDigitalCertificate() == null)) {
      logger.error("WARNING: Ready to run, but SSL certificate is not present when SSL_MODE={}", this.sslMode);
    }
    return Automator.AutomatorState.RUNNING;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public ConfigurationV3 setWorkingDirectory(String newValue) {
    workingDirectory = newValue;
    return this;
  }

  public IpAddressRangeList getIpAddressesToAllow() {
    return ipAddressesToAllow;
  }

  public void setIpAddressesToAllow(IpAddressRangeList ipAddressesToAllow) {
    this.ipAddressesToAllow = ipAddressesToAllow;
  }

  public void setIpAddressesToAllow(String ipAddresses) {
    // Blank or null text yields an empty range list rather than being passed to the parser.
    this.ipAddressesToAllow = StringUtils.isBlank(ipAddresses) ? new IpAddressRangeList() : IpAddressRangeList.fromString(ipAddresses);
  }

  public IpAddressRangeList getIpAddressesToDeny() {
    return ipAddressesToDeny;
  }

  public void setIpAddressesToDeny(IpAddressRangeList ipAddressesToDeny) {
    this.ipAddressesToDeny = ipAddressesToDeny;
  }

  public void setIpAddressesToDeny(String ipAddresses) {
    this.ipAddressesToDeny = StringUtils.isBlank(ipAddresses) ? new IpAddressRangeList() : IpAddressRangeList.fromString(ipAddresses);
  }

  public boolean ipAddressIsAllowed(String ipAddress) {
    // The decision is made by IpAddressRangeList.allows from both lists together.
    return IpAddressRangeList.allows(ipAddress, ipAddressesToAllow, ipAddressesToDeny);
  }

  /**
   * The id, skills, counters and timestamps are this instance's, while the host, port and
   * certificate expiration are the master's. An expiration of 0 is shown as "no SSL cert".
   */
  public String getShortStatus() {
    ConfigurationV3 masterConfiguration = ConfigurationManager.getMasterConfiguration();
    return " automator: " + getAutomatorId() +
        "; host: " + masterConfiguration.automatorHost + ":" + masterConfiguration.automatorPort +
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
        "; cert expiration: " + ((masterConfiguration.getSslCertificateExpiration() == 0) ? "no SSL cert" : TimeUtil.toISO8660String(masterConfiguration.getSslCertificateExpiration()));
  }

  /**
   * Compares the identity, counters, timestamps, flags, metadata text, SAML mappings, working
   * directory, host and port. Key material, certificates, IP lists, skills, the enabled and
   * initialized flags, and initializedTimestamp are not part of equality.
   */
  @Override
  public boolean equals(Object otherObject) {
    if (!(otherObject instanceof ConfigurationV3)) {
      return false;
    }
    ConfigurationV3 other = (ConfigurationV3) otherObject;
    return (this.automatorId == other.automatorId) &&

            (this.enabledTimestamp == other.enabledTimestamp) &&
            (this.updatedTimestamp == other.updatedTimestamp) &&
            (this.numberOfDevicesApproved == other.numberOfDevicesApproved) &&
            (this.numberOfDevicesDenied == other.numberOfDevicesDenied) &&
            (this.numberOfTeamsApproved == other.numberOfTeamsApproved) &&
            (this.numberOfTeamsDenied == other.numberOfTeamsDenied) &&
            (this.numberOfTeamMembershipsApproved == other.numberOfTeamMembershipsApproved) &&
            (this.numberOfTeamMembershipsDenied == other.numberOfTeamMembershipsDenied) &&
            (this.numberOfErrors == other.numberOfErrors) &&

            Objects.equals(this.idpMetadataString, other.idpMetadataString) &&

            (this.persistState == other.persistState) &&
            (this.disableSniCheck == other.disableSniCheck) &&
            (this.enableRateLimits == other.enableRateLimits) &&

            Objects.equals(this.sslMode, other.sslMode) &&
            Objects.equals(this.workingDirectory, other.workingDirectory) &&
            Objects.equals(this.ssoEntityId, other.ssoEntityId) &&
            Objects.equals(this.samlEmailMapping, other.samlEmailMapping) &&
            Objects.equals(this.samlLastnameMapping, other.samlLastnameMapping) &&
            Objects.equals(this.samlFirstnameMapping, other.samlFirstnameMapping) &&
            Objects.equals(this.automatorHost, other.automatorHost) &&
            (this.automatorPort == other.automatorPort);
  }

  /**
   * Logs each differing field at debug level and changes nothing. It also compares the IP lists,
   * which equals ignores.
   */
  public void showDiff(ConfigurationV3 other) {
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
      logger.debug("ipAddressesToAllow: {} != {}", this.ipAddressesToAllow.toString(), other.ipAddressesToAllow.toString());
    }

    if (!this.ipAddressesToDeny.equals(other.ipAddressesToDeny)) {
      logger.debug("ipAddressesToDeny: {} != {}", this.ipAddressesToDeny.toString(), other.ipAddressesToDeny.toString());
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



    if (!Objects.equals(this.idpMetadataString, other.idpMetadataString)) {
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



    if (!Objects.equals(this.sslMode, other.sslMode)) {
      logger.debug("sslMode: {} != {}", this.sslMode, other.sslMode);
    }

    if (!Objects.equals(this.workingDirectory, other.workingDirectory)) {
      logger.debug("workingDirectory: {} != {}", this.workingDirectory, other.workingDirectory);
    }

    if (!Objects.equals(this.ssoEntityId, other.ssoEntityId)) {
      logger.debug("ssoEntityId: {} != {}", this.ssoEntityId, other.ssoEntityId);
    }

    if (!Objects.equals(this.samlEmailMapping, other.samlEmailMapping)) {
      logger.debug("samlEmailMapping: {} != {}", this.samlEmailMapping, other.samlEmailMapping);
    }

    if (!Objects.equals(this.samlLastnameMapping, other.samlLastnameMapping)) {
      logger.debug("samlLastnameMapping: {} != {}", this.samlLastnameMapping, other.samlLastnameMapping);
    }

    if (!Objects.equals(this.samlFirstnameMapping, other.samlFirstnameMapping)) {
      logger.debug("samlFirstnameMapping: {} != {}", this.samlFirstnameMapping, other.samlFirstnameMapping);
    }

    if (!Objects.equals(this.automatorHost, other.automatorHost)) {
      logger.debug("automatorHost: {} != {}", this.automatorHost, other.automatorHost);
    }

    if (this.automatorPort != other.automatorPort) {
      logger.debug("automatorPort: {} != {}", this.automatorPort, other.automatorPort);
    }
  }

  public void setSigningCertificateExpiration(List<X509Certificate> certificates) {
    // Starts with this upper bound and keeps the earliest notAfter. For example, certificates
    // expiring at t1 and at t2 greater than t1 store t1. An empty list, or one where no
    // certificate has a notAfter, stores the bound itself.
    long expirationTime = 95615971199000L; // far-future upper bound, lowered to the earliest certificate expiration
    for (X509Certificate cert : certificates) {
      if ((cert.getNotAfter() != null) && (cert.getNotAfter().getTime() < expirationTime)) {
        expirationTime = cert.getNotAfter().getTime();
      }
    }
    logger.debug("Setting certificate expiration date to {}", TimeUtil.toISO8660String(expirationTime));
    setSslCertificateExpiration(expirationTime);
  }

  public Set<String> getSkillsDescription() {
    // Reads the field directly, so it does not add the default skill and returns an empty set when
    // no skills are stored. Duplicate skill types collapse into one string.
    return skills.stream().map(Automator.AutomatorSkill::getSkillType).map(Enum::toString).collect(Collectors.toSet());
  }

  /**
   * Creates the set if null and adds DEVICE_APPROVAL whenever it is empty. Calling it therefore
   * changes the stored set, and no caller ever sees an empty result.
   */
  public Set<Automator.AutomatorSkill> getSkills() {
    if (this.skills == null) {
      this.skills = new HashSet<Automator.AutomatorSkill>();
    }
    if (this.skills.isEmpty()) {
      this.skills.add(ConfigurationManager.makeSkill(Automator.SkillType.DEVICE_APPROVAL));
    }
    return this.skills;
  }

  public void setSkills(Set<Automator.AutomatorSkill> skills) {
    this.skills = skills;
  }

  public void setSkillsFrom(@Nonnull List<Automator.AutomatorSkill> automatorSkillsList) {
    // Copies the list into a new HashSet, so duplicate entries collapse and later changes to the
    // list do not affect this set.
    this.skills = new HashSet<>(automatorSkillsList);
  }

  public void addSkills(Collection<Automator.AutomatorSkill> skills) {
    // Goes through getSkills, so an empty set first receives DEVICE_APPROVAL. For example, adding
    // TEAMS_APPROVAL-type skills to an empty set leaves two skills, not one.
    getSkills().addAll(skills);
  }

  public void addSkill(Automator.AutomatorSkill skill) {
    getSkills().add(skill);
  }

  public void removeSkill(Automator.AutomatorSkill skill) {
    // Removing the only remaining skill leaves an empty set, and the next getSkills call adds
    // DEVICE_APPROVAL back.
    getSkills().remove(skill);
  }

  public boolean hasSkill(Automator.SkillType skillType) {
    // Matches on skill type only. After clearSkills, hasSkill(DEVICE_APPROVAL) returns true,
    // because getSkills re-adds the default.
    return getSkills().stream()
            .anyMatch(automatorSkill -> automatorSkill.getSkillType().equals(skillType));
  }

  public void clearSkills() {
    // Clears the field directly, without the null check that getSkills performs.
    this.skills.clear();
  }

  public SecretKey getEnterpriseTreeKey() {
    // Rebuilds the transient key from the persisted bytes, for example after deserialization. A
    // failure is logged and the method returns null.
    if ((enterpriseTreeKey == null) && (enterpriseTreeKeyBytes != null)) {
      try {
        setTreeKeyBytes(enterpriseTreeKeyBytes);
      } catch (Exception ex) {
        logger.error("Unable to convert Enterprise Tree Key bytes to a secret key: {}", ex.getMessage());
      }
    }
    return enterpriseTreeKey;
  }

  public byte[] getTreeKeyBytes() {
    return enterpriseTreeKeyBytes;
  }

  public void setTreeKeyBytes(byte[] keyBytes) {
    // The bytes are assigned before SecretKeySpec is built. SecretKeySpec rejects null or empty
    // input with an IllegalArgumentException, which leaves the new bytes stored without a matching
    // key.
    enterpriseTreeKeyBytes = keyBytes;
    enterpriseTreeKey = new SecretKeySpec(keyBytes, "AES");
  }

  /**
   * Checks if the SSL certificate is expiring within a specified warning period or has already expired.
   *
   * @param warningPeriodInMillis The time period in milliseconds to warn before expiration.
   * @return true if the certificate is expiring within {@code warningPeriodInMillis} or has already expired, false otherwise.
   */
  public boolean isExpiringOrExpired(long warningPeriodInMillis) {
    // Compares the time remaining with the warning period. For example, an expiry 5 days away with
    // a 7-day period returns true, and an expiration of 0 (no certificate) returns true for any
    // non-negative period.
    return (getSslCertificateExpiration() - System.currentTimeMillis()) < warningPeriodInMillis;
  }

  public long getNumberOfTeamsApproved() {
    return numberOfTeamsApproved;
  }

  /**
   * The team counter setters and incrementers are synchronized on this object, like the other
   * counters.
   */
  synchronized public void setNumberOfTeamsApproved(long numberOfTeamsApproved) {
    this.numberOfTeamsApproved = numberOfTeamsApproved;
  }

  public long getNumberOfTeamsDenied() {
    return numberOfTeamsDenied;
  }

  synchronized public void setNumberOfTeamsDenied(long numberOfTeamsDenied) {
    this.numberOfTeamsDenied = numberOfTeamsDenied;
  }

  synchronized public long incrementNumberOfTeamsApproved() {
    return ++numberOfTeamsApproved;
  }

  synchronized public long incrementNumberOfTeamsApproved(long increment) {
    numberOfTeamsApproved += increment;
    return numberOfTeamsApproved;
  }

  synchronized public long incrementNumberOfTeamsDenied() {
    return ++numberOfTeamsDenied;
  }

  synchronized public long incrementNumberOfTeamsDenied(long increment) {
    numberOfTeamsDenied += increment;
    return numberOfTeamsDenied;
  }
}
