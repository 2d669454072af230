package com.veltalix.automator.config;

import com.veltalix.automator.datatype.BuildProperties;
import com.veltalix.automator.datatype.EncryptionType;
import com.veltalix.automator.deviceapproval.Configuration;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.deviceapproval.saml.IdentityProviderMetadataForKeycloak;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.crypto.AesEncryptionUtil;
import com.veltalix.automator.util.crypto.GCMEncrypter;
import com.veltalix.automator.util.internal.AppSetting;
import com.veltalix.automator.util.ip.IpAddressRangeList;
import com.veltalix.proto.Automator;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;

/**
 * <code>ConfigurationManager</code> handles reading/writing the
 * configuration file and providing
 * access to the saved configuration.
 */

public class ConfigurationManager {
    private static final Logger logger = LogManager.getLogger(ConfigurationManager.class);

    /**
     * Expanded with String.format and the automator ID; ID 12 gives "/config-12.data" and the
     * master gives "/config-0.data".
     */
    public final static String AUTOMATOR_CONFIG_FILE_TEMPLATE = "/config-%d.data";
    public final static String AUTOMATOR_CONFIG_FOLDER = "/config";
    /**
     * ID 0 is reserved for the master configuration. It is left out of getAutomatorIds and is
     * persisted even when PERSIST_STATE is off.
     */
    public final static long MASTER_AUTOMATOR_ID = 0;
    /**
     * Appended straight onto the working directory string, so it must keep its leading separator.
     * It is not final and can be reassigned.
     */
    public static String MASTER_ENCRYPTION_KEY_FILE = AUTOMATOR_CONFIG_FOLDER + "/master_encryption.key";

    // Map of Long Automator ID to configuration objects
    private static final Map<Long, ConfigurationV3> configurations = new HashMap<>();

    ///  A flag to track if this instance is running in Docker
    private static final boolean inDocker = checkIfInDocker();

    /// A flag to track if this instance is running in test mode
    private static boolean inTestMode = checkIfInTestMode();

    /// A master encryption key
    private static SecretKey masterEncryptionKey = null;

    /**
     * Checks if the current instance of the Automator
     * is running inside a Docker container
     *
     * @return true if running in Docker, false otherwise
     */
    public static boolean checkIfInDocker() {
        // Either marker counts. The result is read once into a static field at class
        // initialization.
        return (Files.exists(Paths.get("/.dockerenv")) ||
                Files.isDirectory(Paths.get("/usr/mybin")));
    }

    /**
     * Returns true if currently running in a Docker instance
     */
    public static boolean isInDocker() { return inDocker; }

    /**
     * Returns true if we are in JUnit test mode (AKA "I'm a unit test")
     */
    public static boolean isInTestMode() { return inTestMode; }

    /**
     * Sets the unit test flag to a given value (usually true)
     */
    public static void setIsInTestMode(boolean newValue) { inTestMode = newValue; }

    /**
     * Get a persisted state from a Configuration object
     *
     * @param config Configuration
     * @return serialized bytes of the configuration (null on error)
     */
    public static byte[] getPersistedState(ConfigurationV3 config) {
        // Uses AES-GCM with the master key. If no master key can be obtained, the low-level
        // overload returns the serialized bytes unencrypted.
        return getPersistedState(config, EncryptionType.AES_GCM, getMasterEncryptionKey());
    }

    /**
     * Get a persisted state from a Configuration object
     *
     * @param config Configuration
     * @return serialized bytes of the configuration (null on error)
     */
    public static byte[] getPersistedState(Configuration config) {
        // Same key and encryption type as the ConfigurationV3 overload, so either class reads back
        // through the same decrypt step.
        return getPersistedState(config, EncryptionType.AES_GCM, getMasterEncryptionKey());
    }

    /**
     * Get a persisted state.  Note that this is the low-level means to create the persisted
     * state array of bytes for storage and that the other methods of this class provide
     * convenience methods for persisting the state.
     *
     * @param config Configuration
     * @param encryptionType EncryptionType
     * @param encryptionKey SecretKey
     * @return serialized bytes of the configuration (null on error)
     */
    public static byte[] getPersistedState(Configuration config, EncryptionType encryptionType,
                                           SecretKey encryptionKey) {
        try {
            // A serialization IOException is logged and becomes a null return, so callers must
            // handle null.
            return getPersistedState(TextUtil.doSerialize(config), encryptionType, encryptionKey);
        } catch (IOException ex){
            logger.error("Error creating persisted Configuration state: {}",
                    ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Get a persisted state.  Note that this is the low-level means to create the persisted
     * state array of bytes for storage and that the other methods of this class provide
     * convenience methods for persisting the state.
     *
     * @param config ConfigurationV3
     * @param encryptionType EncryptionType
     * @param encryptionKey SecretKey
     * @return serialized bytes of the configuration (null on error)
     */
    public static byte[] getPersistedState(ConfigurationV3 config, EncryptionType encryptionType,
                                           SecretKey encryptionKey) {
        try {
            return getPersistedState(TextUtil.doSerialize(config), encryptionType, encryptionKey);
        } catch (IOException ex){
            logger.error("Error creating persisted Configuration state: {}",
                    ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Get persisted state by encrypting the given data with the given encryption type
     *
     * @param data byte[] of data to persist
     * @param encryptionType EncryptionType
     * @param encryptionKey SecretKey
     * @return encrypted bytes (the unencrypted data if there is no key; null on an encryption error)
     */
    public static byte[] getPersistedState(byte[] data, EncryptionType encryptionType,
                                           SecretKey encryptionKey) {
        //  An encryption type that requires a key was given without one; return the data as is
        if (encryptionKey == null && !EncryptionType.NONE.equals(encryptionType)) {
            // The plain data is returned with no error, so the return value alone does not show
            // whether encryption happened.
            TextUtil.logEncryptionNullError(encryptionType, encryptionType.getLabel(), "encryption");
            return data;
        }

        switch (encryptionType) {
            case NONE:
                // Returns the same array, not a copy.
                return data;
            case AES_GCM:
                try {
                    return new GCMEncrypter(encryptionKey).encrypt(data);
                } catch (Exception ex) {
                    TextUtil.logEncryptionError(encryptionType, "SecretKey", "encryption",
                            encryptionKey, ex);
                }
                // If encryption fails, nothing is returned, so the data never leaves unencrypted.
                return null;
            default:
                logger.error("Improper encryption type: {}", encryptionType);
                return data;
        }
    }

    /**
     * Categorize a failure from the primary (versioned) restore path.
     *
     * <p>Migration-eligible failures ({@code ClassNotFoundException}, {@code ClassCastException})
     * are logged at {@code WARN} and the caller may fall through to a migration branch
     * (old-to-new format).  An {@code InvalidClassException} is logged at {@code ERROR}; the
     * configuration is unrecoverable without re-initialization.  Any other failure is logged
     * at {@code ERROR} with its stack trace.</p>
     */
    private static void logPrimaryRestoreFailure(String context, Exception ex) {
        // These two exception types are treated as an older stored class, which the caller may
        // migrate. InvalidClassException is tested separately because it means the stored class
        // layout is incompatible.
        if (ex instanceof ClassNotFoundException || ex instanceof ClassCastException) {
            logger.warn("{}: existing configuration is from an old format ({}: {}); will migrate.",
                    context, ex.getClass().getSimpleName(), ex.getMessage());
        } else if (ex instanceof InvalidClassException) {
            // The serialized class structure is incompatible with the current classes
            logger.error("{}: configuration is unrecoverable due to an incompatible prior version "
                            + "({}: {}); automator will drop back to NEEDS_CRYPTO_STEP_1 until re-initialized.",
                    context, ex.getClass().getSimpleName(), ex.getMessage());
        } else {
            logger.error("{}: unexpected error restoring configuration: {}",
                    context, ex.getMessage(), ex);
        }
    }

    /**
     * Restore a Configuration from persisted state and decrypt it
     *
     * @param persistedState serialized bytes of the Configuration
     * @return Configuration
     */
    public static Optional<ConfigurationV3> restoreConfigurationV3(byte[] persistedState)  {
        try {
            ConfigurationV3 newConfig;
            // Decrypts with the master key. A null result stops the restore before any
            // deserialization is tried.
            GCMEncrypter gcmEncrypter = new GCMEncrypter(getMasterEncryptionKey());
            byte[] decryptedBytes = gcmEncrypter.decrypt(getMasterEncryptionKey(), persistedState, null);
            if (decryptedBytes == null) {
                logger.warn("Unable to decrypt configuration data - cannot restore persisted state");
                return Optional.empty();
            }
            // The parameter is replaced so that both the V3 attempt and the old-format attempt
            // read the decrypted bytes.
            persistedState = decryptedBytes;

            //  Try to restore as V3
            try {
                // The cast throws ClassCastException when the bytes hold an old Configuration.
                // That exception is what triggers migration.
                newConfig = (ConfigurationV3) TextUtil.doDeserialize(persistedState);

            } catch (ClassCastException | ClassNotFoundException | InvalidClassException ex) {
                logPrimaryRestoreFailure("Configuration restore (V3)", ex);
                // An incompatible class version is not migrated
                if (ex instanceof InvalidClassException) {
                    // An incompatible class layout is not retried as the old format.
                    return Optional.empty();
                }
                // ClassNotFoundException / ClassCastException: try reading as old Configuration
                try {
                    // Re-reads the same decrypted bytes as the old class. A null result is treated
                    // as a failed restore.
                    Configuration oldConfig = (Configuration) TextUtil.doDeserialize(persistedState);

                    //  ... copy the old configuration fields into a new one
                    if (oldConfig == null) {
                        return Optional.empty();
                    }
                    newConfig = ConfigurationV3.copyFromOldConfigurationV2toV3(oldConfig);

                } catch (Exception ex2) {
                    logger.error("Unable to restore configuration from file contents: {}",
                            ex2.getMessage(), ex2);
                    return Optional.empty();
                }
            }
            // Deserialization does not run constructors, so injected members are filled in before
            // anything else uses the restored object.
            AutomatorServer.injector.injectMembers(newConfig);
            initializeNewFieldsAfterRestore(newConfig);
            // Materialize the derived encryption key
            newConfig.getEncryptionKey();
            logger.info("Configuration {} restored from data, state is {}",
                    newConfig.getAutomatorId(), newConfig.getConfigurationState());
            return Optional.of(newConfig);
        } catch (Exception ex){
            // Catches anything outside the nested deserialization, such as decryption, injection
            // or initialization errors. All of these return empty.
            logPrimaryRestoreFailure("Configuration restore (V3)", ex);
        }
        return Optional.empty();
    }

    /**
     * Restore a Configuration from persisted state and decrypt it
     *
     * @param persistedState serialized bytes of the Configuration
     * @return Configuration
     */
    public static Optional<Configuration> restoreConfigurationV2(byte[] persistedState)  {
        try {
            Configuration newConfig;
            GCMEncrypter gcmEncrypter = new GCMEncrypter(getMasterEncryptionKey());
            byte[] decryptedBytes = gcmEncrypter.decrypt(getMasterEncryptionKey(), persistedState, null);
            if (decryptedBytes == null) {
                logger.warn("Unable to decrypt configuration data - cannot restore persisted state");
                return Optional.empty();
            }
            persistedState = decryptedBytes;

            //  Try to restore as old
            try {
                // Only ClassNotFoundException and InvalidClassException are caught here. A
                // ClassCastException goes to the outer handler and also returns empty.
                newConfig = (Configuration) TextUtil.doDeserialize(persistedState);

            } catch (ClassNotFoundException | InvalidClassException ex) {
                logPrimaryRestoreFailure("Configuration restore (V2)", ex);
                // The stored data no longer matches the old Configuration class; the
                // Automator must be re-initialized
                logger.warn("Automator configuration file is too old to restore.  Please re-initialize the Automator.");
                // The V2 path has no migration; the stored data is given up.
                return Optional.empty();
            }

            //  SUCCESS - we can restore Configuration
            //
            //  Initialize new fields if needed and return the Configuration
            //
            AutomatorServer.injector.injectMembers(newConfig);
            // Unlike the V3 paths, this does not materialize the derived encryption key.
            ConfigurationManager.initializeNewFieldsAfterRestore(newConfig);
            logger.info("Configuration v2 {} restored from data, state is {}",
                    newConfig.getAutomatorId(), newConfig.getConfigurationState());
            return Optional.of(newConfig);

        } catch (Exception ex){
            logPrimaryRestoreFailure("Configuration restore (V2)", ex);
        }
        return Optional.empty();
    }

    /**
     * Save a Configuration in a file
     *
     * @param config Configuration
     * @param encryptionKey SecretKey
     * @return persisted file path if saved, null if not saved or on error
     */
    public static String persistStateToFile(ConfigurationV3 config, SecretKey encryptionKey) {
        return persistStateToFile(config, EncryptionType.AES_GCM, encryptionKey);
    }

    /**
     * Save a Configuration in a file
     *
     * @param config Configuration
     * @param encryptionType EncryptionType
     * @param encryptionKey SecretKey
     * @return persisted file path if saved, null if not saved or on error
     */
    public static String persistStateToFile(ConfigurationV3 config, EncryptionType encryptionType,
                                            SecretKey encryptionKey) {
        //  Don't persist state if the instance isn't supposed to save state (unless it's the master configuration)
        if (config.getAutomatorId() != MASTER_AUTOMATOR_ID &&
                !AutomatorServer.serverInstance.getAppSettings().getBooleanSetting(AppSetting.PERSIST_STATE)){
            // Non-master configurations are written only when PERSIST_STATE is true. A null return
            // means nothing was written.
            return null;
        }

        File configFile = null;
        try {
            //  Check if we can write to the config folder
            if (!ConfigurationManager.canWriteConfigFolder()) {
                // A missing or read-only config folder returns null before any file is touched.
                return null;
            }

            //  Get a configuration filename
            File configFolderFile = getSettingsFolder();
            String filename = String.format(AUTOMATOR_CONFIG_FILE_TEMPLATE, config.getAutomatorId());
            configFile = new File(configFolderFile, filename);
            // Returns the path that serializeToFile reports.
            String actualFile = TextUtil.serializeToFile(config, configFile, encryptionType, encryptionKey);
            logger.debug("Configuration {} with state {} saved to {}",
                    config.getAutomatorId(), config.getConfigurationState(), actualFile);
            return actualFile;
        } catch (Exception ex) {
            if (configFile != null) {
                logger.error("ERROR saving state to {}: {}", configFile.getAbsolutePath(), ex.getMessage(), ex);
            } else {
                logger.error("ERROR saving configuration state for automator {}: {}",
                        config.getAutomatorId(), ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Get a File object that points to the current "settings" folder
     */
    protected static File getSettingsFolder() {
        String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
        try {
            String configFolder = workingDirectory + AUTOMATOR_CONFIG_FOLDER;
            // A classpath resource at the same path is used first. Otherwise the plain filesystem
            // path is used.
            URL configFolderURL = ClassLoader.getSystemResource(configFolder);
            if (configFolderURL != null) {
                return new File(configFolderURL.toURI());
            } else {
                return new File(configFolder);
            }
        } catch (Exception ex) {
            logger.error("Unable to find settings folder due to {}: {}",
                    ex.getMessage(), workingDirectory + AUTOMATOR_CONFIG_FOLDER);
        }
        // On failure an empty path is returned. The read and write checks test exists() on this
        // result before using it.
        return new File("");
    }

    /**
     * Restore a Configuration from local file system
     *
     * @param automatorId long automator ID
     * @param encryptionKey SecretKey
     * @return Configuration
     */
    public static Optional<ConfigurationV3> restoreStateFromFileV3(long automatorId,
                                                                   SecretKey encryptionKey)  {
        // An unreadable config folder gives empty, so getConfiguration then creates a new
        // configuration.
        if (!canReadConfigFolder()) {
            return Optional.empty();
        }

        File configFile = null;
        try {
            //  Get the configuration file
            String workingDirectory = AutomatorServer.serverInstance.getWorkingDirectory();
            // Builds the file name from the working directory rather than getSettingsFolder().
            String configFilename = workingDirectory + AUTOMATOR_CONFIG_FOLDER + AUTOMATOR_CONFIG_FILE_TEMPLATE;
            configFilename = String.format(configFilename, automatorId);

            logger.debug("Looking for saved state at {}", configFilename);
            URL configURL = ClassLoader.getSystemResource(configFilename);
            if (configURL != null) {
                configFile = new File(configURL.toURI());
            } else {
                configFile = new File(configFilename);
            }

            //  If the file exists, try to deserialize it
            if (configFile.exists()) {
                //  Try to read as the current serialized format first, then fall back to
                //  the old Configuration format
                ConfigurationV3 newConfig = null;
                try {
                    // Any exception here, not only class-version errors, leads to the old-format
                    // attempt unless it is an InvalidClassException.
                    newConfig = (ConfigurationV3) TextUtil.deserializeFromFile(configFile,
                            EncryptionType.AES_GCM, encryptionKey);
                } catch (Exception ex) {
                    logPrimaryRestoreFailure(
                            "Automator " + automatorId + " (" + configFile.getAbsolutePath() + ")", ex);
                    // An incompatible class version is not migrated; any other failure
                    // tries the old Configuration format
                    if (!(ex instanceof InvalidClassException)) {
                        try {
                            // Reads and decrypts the whole file a second time as the old
                            // Configuration class.
                            Configuration oldConfig = (Configuration) TextUtil.deserializeFromFile(configFile,
                                    EncryptionType.AES_GCM, encryptionKey);

                            if (oldConfig != null) {
                                newConfig = ConfigurationV3.copyFromOldConfigurationV2toV3(oldConfig);
                            }
                        } catch (Exception ex2) {
                            logger.error("Unable to restore configuration {} from {}: {}",
                                    automatorId, configFile.getAbsolutePath(), ex2.getMessage(), ex2);
                        }
                    }
                }
                //  If we were able to restore the configuration, return it
                if (newConfig != null) {
                    AutomatorServer.injector.injectMembers(newConfig);
                    initializeNewFieldsAfterRestore(newConfig);
                    // Materialize the derived encryption key
                    newConfig.getEncryptionKey();
                    // Repeated here because initializeNewFieldsAfterRestore returns early,
                    // skipping its own IdP metadata step, when build properties are null.
                    newConfig.setIdpMetadata(newConfig.getIdpMetadataString());

                    logger.debug("Configuration {} with state {} restored from {}",
                            newConfig.getAutomatorId(), newConfig.getConfigurationState(),
                            configFile.getAbsolutePath());
                }
                // Empty when both formats failed, so the caller creates a fresh configuration.
                return Optional.ofNullable(newConfig);

            }  else {
                // A missing file is not an error; empty is returned.
                logger.debug("Saved state not found at {}", configFile.getAbsolutePath());
            }
        } catch (Exception ex){
            if (configFile != null) {
                logger.error("ERROR restoring state from {}: {}", configFile.getAbsolutePath(),
                        ex.getMessage(), ex);
            } else {
                logger.error("ERROR restoring state for automator {}: {}", automatorId, ex.getMessage(), ex);
            }
        }
        return Optional.empty();
    }

    /**
     * Delete a configuration from the config file
     *
     * @param config Configuration object
     * @return path if the configuration was removed successfully, otherwise {@code null}
     */
    public static String deleteStoredConfiguration(ConfigurationV3 config) {
        File configFile = null;
        try {
            //  Get the configuration filename
            String workingDirectory = ConfigurationManager.getMasterConfiguration().getWorkingDirectory();
            String configFolder = workingDirectory + AUTOMATOR_CONFIG_FOLDER;
            URL configFolderURL = ClassLoader.getSystemResource(configFolder);
            File configFolderFile;
            if (configFolderURL != null) {
                configFolderFile = new File(configFolderURL.toURI());
            } else {
                configFolderFile = new File(configFolder);
            }

            if (!configFolderFile.exists()) {
                logger.warn("Cannot delete configuration {}: Unable to modify config folder: {}",
                        config.getAutomatorId(), configFolder);
                return null;
            }

            String filename = String.format(AUTOMATOR_CONFIG_FILE_TEMPLATE, config.getAutomatorId());
            configFile = new File(configFolderFile, filename);
            // delete() returns false for a missing file too. In both cases null is returned
            // without a log entry.
            if (!configFile.delete()){
                return null;
            }
            logger.info("Configuration file removed: {}", configFile.getAbsolutePath());
            return configFile.getAbsolutePath();
        } catch (Exception ex) {
            if (configFile != null) {
                logger.error("ERROR deleting configuration file {}: {}", configFile.getAbsolutePath(),
                        ex.getMessage(), ex);
            } else {
                logger.error("ERROR deleting configuration file for automator {}: {}",
                        config.getAutomatorId(), ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Initialize new fields after restoring from serialized data.
     * This method assigns new fields to sane default values
     *
     * @param config Configuration
     */
    public static void initializeNewFieldsAfterRestore(Configuration config) {
        BuildProperties props = AutomatorServer.serverInstance.getBuildProperties();
        if (props == null) {
            // With no build properties, nothing below runs: the null collections stay null and the
            // configuration is not enabled.
            return;
        }

        config.setIdpMetadata(config.getIdpMetadataString());

        // These defaults go into the shared build properties, not the configuration, and never
        // overwrite an existing value.
        props.putIfAbsent(AppSetting.SSL_MODE.getSettingName(), AppSetting.SSL_MODE.getDefaultValue());
        props.putIfAbsent(AppSetting.PERSIST_STATE.getSettingName(), AppSetting.PERSIST_STATE.getDefaultValue());

        if (config.getIpAddressesToAllow() == null) {
            config.setIpAddressesToAllow(new IpAddressRangeList());
        }
        if (config.getIpAddressesToDeny() == null) {
            config.setIpAddressesToDeny(new IpAddressRangeList());
        }
        if (config.getSkills() == null) {
            config.setSkills(new HashSet<>());
        }
        // Add the default skill if none are set
        if (config.getSkills().isEmpty()) {
            // The device approval skill is added only when the skill set is empty, so an existing
            // skill list is kept as stored.
            config.addSkill(makeSkill(Automator.SkillType.DEVICE_APPROVAL));
        }

        //  Resolve the enterprise tree key and enable the configuration
        config.getEnterpriseTreeKey();
        // Every restored configuration is enabled, whatever flag was stored.
        config.setEnabled(true);
    }

    /**
     * Initialize new fields after restoring from serialized data.
     * This method assigns new fields to sane default values
     *
     * @param config ConfigurationV3
     */
    public static void initializeNewFieldsAfterRestore(ConfigurationV3 config) {
        BuildProperties props = AutomatorServer.serverInstance.getBuildProperties();
        if (props == null) {
            return;
        }

        config.setIdpMetadata(config.getIdpMetadataString());

        // Same defaults as the Configuration overload. Keep the two overloads in step.
        props.putIfAbsent(AppSetting.SSL_MODE.getSettingName(), AppSetting.SSL_MODE.getDefaultValue());
        props.putIfAbsent(AppSetting.PERSIST_STATE.getSettingName(), AppSetting.PERSIST_STATE.getDefaultValue());

        if (config.getIpAddressesToAllow() == null) {
            config.setIpAddressesToAllow(new IpAddressRangeList());
        }
        if (config.getIpAddressesToDeny() == null) {
            config.setIpAddressesToDeny(new IpAddressRangeList());
        }
        if (config.getSkills() == null) {
            config.setSkills(new HashSet<>());
        }
        // Add the default skill if none are set
        if (config.getSkills().isEmpty()) {
            // Same default-skill rule as the Configuration overload.
            config.addSkill(makeSkill(Automator.SkillType.DEVICE_APPROVAL));
        }

        //  Resolve the enterprise tree key and enable the configuration
        config.getEnterpriseTreeKey();
        // As in the Configuration overload, the stored enabled flag is always replaced.
        config.setEnabled(true);
    }

    /**
     * Make a skill definition with its name and translated name preset to the
     * lower-case skill type
     *
     * @param skillType The skill type to retrieve
     * @return Skill object
     */
    public static Automator.AutomatorSkill makeSkill(Automator.SkillType skillType) {
        // Name and translated name are the enum name in lower case; DEVICE_APPROVAL gives
        // "device_approval".
        return Automator.AutomatorSkill.newBuilder()
                .setSkillType(skillType)
                .setName(skillType.toString().toLowerCase())
                .setTranslatedName(skillType.toString().toLowerCase())
                .build();
    }

    /**
     * Get a configuration for a given automator instance.  The default test mode flag will
     * be used for this instance
     *
     * @param automatorId long ID
     * @return ConfigurationV3
     */
    public static ConfigurationV3 getConfiguration(long automatorId) {
        return getConfiguration(automatorId, inTestMode);
    }

    /**
     * Get a configuration for a given automator instance, explicitly declaring if for testing
     *
     * @param automatorId long ID
     * @param isForTesting boolean flag to say we're testing
     * @return ConfigurationV3
     */
    public static ConfigurationV3 getConfiguration(long automatorId, boolean isForTesting) {
        // Changes the global test flag on every call. Later calls without an explicit flag inherit
        // this value.
        setIsInTestMode(isForTesting);

        //  First check any loaded configurations
        ConfigurationV3 config;
        // Only the map access is locked; loading and creating below run outside the lock.
        synchronized (configurations) {
            config = configurations.get(automatorId);
        }
        if (config != null) {
            logger.trace("Found {}config for Automator {}", isForTesting ? "test " : "", automatorId);
            if (config.isTesting()) {
                logger.info("Config {} is in test mode", config.getAutomatorId());
            }
            // A cached configuration takes the caller's test flag and is returned without being
            // persisted again.
            config.setIsTesting(isForTesting);
            return config;
        }

        //  Try to load data from a file
        Optional<ConfigurationV3> optConfig = restoreStateFromFileV3(automatorId, getMasterEncryptionKey());

        if (optConfig.isPresent()) {
            // The ID read from the file is replaced with the requested one, so the map key, file
            // name and configuration agree.
            if (optConfig.get().getAutomatorId() != automatorId) {
                optConfig.get().setAutomatorId(automatorId);
            }
            logger.info("Restored V3 {}config for Automator {}", (isForTesting ? "test " : ""), automatorId);
            config = optConfig.get();
        }

        //  Couldn't find existing configuration - create a new one
        if (config == null) {
            // A new configuration starts with no IdP metadata.
            config = new ConfigurationV3((IdentityProviderMetadataForKeycloak)null,
                    AutomatorServer.serverInstance.getWorkingDirectory(), isForTesting);
            config.setAutomatorId(automatorId);
            logger.info("Created new V3 {}config for Automator {}", (isForTesting ? "test " : ""), automatorId);
        }
        synchronized (configurations) {
            // A configuration that another thread stored for this ID meanwhile is kept and used.
            config = Objects.requireNonNullElse(configurations.putIfAbsent(automatorId, config), config);
        }

        //  Ensure this configuration has a resolved SSL password
        config.getSslFilePassword(true);

        config.setIsTesting(isForTesting);

        // Loaded and newly created configurations are written back on every call that gets this
        // far. For non-master IDs this still depends on PERSIST_STATE.
        persistStateToFile(config, getMasterEncryptionKey());
        return config;
    }

    /**
     * Are we in test mode (are we a JUnit test)?
     *
     * @return boolean true if running in test mode
     */
    protected static boolean checkIfInTestMode() {
        // Walks only the current thread's stack. Because this runs during static initialization,
        // the result depends on which thread first loads the class.
        for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
            if (s.getClassName().contains("org.junit.internal.runners.model") ||
                    s.getClassName().contains("org.junit.runners.model")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the master configuration (Automator ID = 0)
     *
     * @return Configuration
     */
    public static ConfigurationV3 getMasterConfiguration() {
        // Uses the current global test flag, which an earlier getConfiguration call may have
        // changed.
        return getConfiguration(MASTER_AUTOMATOR_ID, inTestMode);
    }

    /**
     * Get the master configuration (Automator ID = 0)
     *
     * @return Configuration
     */
    public static ConfigurationV3 getMasterConfiguration(boolean isForTesting) {
        return getConfiguration(MASTER_AUTOMATOR_ID, isForTesting);
    }

    /**
     * Update a configuration for a given automator instance ID
     *
     * @param automatorId long Automator ID
     * @param updatedConfiguration ConfigurationV3
     */
    public static void updateConfiguration(long automatorId, ConfigurationV3 updatedConfiguration) {
        synchronized (configurations) {
            // Replaces any configuration already held for this ID.
            configurations.put(automatorId, updatedConfiguration);
        }
    }

    /**
     * Get the number of currently loaded Automator configurations, not counting the
     * master configuration
     *
     * @return number of loaded Automator configurations
     */
    public static int getAutomatorCount() { return getAutomatorIds().size(); }

    /**
     * Get a {@code Set} of all Automator IDs currently configured
     * @return Set of the Automator IDs
     */
    public static Set<Long> getAutomatorIds() {
        Set<Long> ids;
        synchronized (configurations) {
            // A copy is taken under the lock, so the master ID is removed from the copy and the
            // map is left unchanged.
            ids = new HashSet<>(configurations.keySet());
        }
        ids.remove(MASTER_AUTOMATOR_ID);
        return ids;
    }

    /**
     * Load an encryption key from local file system
     *
     * @param workingDirectory String working directory to read from
     * @param filename String filename to read
     * @return SecretKey, or null if not found or on error
     */
    public static SecretKey loadEncryptionKey(String workingDirectory, String filename) {
        SecretKey encryptionKey = null;

        // This gate checks the settings folder whatever folder the filename points into.
        if (!canReadConfigFolder()) {
            return null;
        }

        try {
            //  Get the encryption key file
            File encryptionKeyFile = new File(workingDirectory + filename);

            //  If it exists, try to read it
            if (encryptionKeyFile.exists()) {
                // The file content without surrounding whitespace, such as a trailing newline, goes
                // to the key decoder. A decode failure is logged and gives null.
                String encryptionKeyEncoded = Files.readString(Paths.get(encryptionKeyFile.toURI()),
                        StandardCharsets.UTF_8).strip();
                logger.debug("Loaded encryption key from {} in file system", encryptionKeyFile.getAbsolutePath());
                encryptionKey = AesEncryptionUtil.generateKeyFromEncodedString(encryptionKeyEncoded);
            }
        } catch (Exception ex) {
            logger.error("Error reading encryption file {}: {}", workingDirectory + filename,
                    ex.getMessage());
        }
        return encryptionKey;
    }

    /**
     * Persist an encryption key on local file system.  Note that this method does not check if one
     * already exists with the same ID, the caller should check
     *
     * @param encryptionKey SecretKey
     * @param workingDirectory String working directory to store in
     * @param filename String filename to store it in
     * @return path of the stored key file, or null if not stored
     */
    public static String storeEncryptionKey(SecretKey encryptionKey, String workingDirectory,
                                          String filename) {
        //  Check if we can write to the config folder
        if (canWriteConfigFolder()) {
            try {
                //  Try to store encryption key in a file
                String encryptionKeyEncoded = Base64.getUrlEncoder().encodeToString(encryptionKey.getEncoded());

                Files.writeString(Paths.get(workingDirectory + filename), encryptionKeyEncoded,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                return (new File(workingDirectory, filename)).getAbsolutePath();
            } catch (IOException ex) {
                // A failed write suggests supplying the key through the AUTOMATOR_CONFIG_KEY
                // environment variable instead.
                logger.warn("Unable to store data in {}/{}. Use the environment variable {}",
                        workingDirectory, filename, AppSetting.AUTOMATOR_CONFIG_KEY.getEnvironmentVariableName());
            } catch (Exception ex) {
                logger.warn("Error generating new encryption key: {}", ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Get the master encryption key to use for encrypting devices in memory. The order to get the
     * encryption key is:
     * 1. From the AUTOMATOR_CONFIG_KEY setting
     * 2. From a file in the users file system (config/master_encryption.key)
     * 3. If not found, generate a new key and store in the users file system
     * 4. If all else fails, store it in memory only (encryption key is lost upon restart)
     *
     * @return SecretKey
     */
    public static SecretKey getMasterEncryptionKey() {
        //  If we have it already, return it
        if (masterEncryptionKey != null) {
            // Once set, the key is reused until setMasterEncryptionKey replaces it.
            return masterEncryptionKey;
        }

        //  First, check if we have it from the settings
        String masterEncryptionKeyEncoded = AutomatorServer.serverInstance.getAppSettings()
                .getStringSetting(AppSetting.AUTOMATOR_CONFIG_KEY);
        // The setting takes priority over the key file. An undecodable setting falls through to
        // the file and then to generation.
        if (!StringUtil.isBlank(masterEncryptionKeyEncoded)) {
            try {
                masterEncryptionKey = AesEncryptionUtil.generateKeyFromEncodedString(masterEncryptionKeyEncoded);
                return masterEncryptionKey;
            } catch (Exception ex) {
                logger.error("Error loading master encryption key from setting {}: {}",
                        AppSetting.AUTOMATOR_CONFIG_KEY.getSettingName(), ex.getMessage(), ex);
            }
        }

        //  Try to load the key from the users file system
        if (masterEncryptionKey == null) {
            // Loaded from the working directory plus MASTER_ENCRYPTION_KEY_FILE, which is the same
            // path the generated key is stored to below.
            masterEncryptionKey = loadEncryptionKey(AutomatorServer.serverInstance.getWorkingDirectory(),
                    MASTER_ENCRYPTION_KEY_FILE);
        }

        //  If not found, generate a new key and store it in the users file system
        if (masterEncryptionKey == null) {
            logger.info("Generating master encryption key");
            try {
                //  Generate a new master encryption key
                masterEncryptionKey = AesEncryptionUtil.generateKey();
                // storeEncryptionKey checks folder writability again on its own.
                if (canWriteConfigFolder()) {
                    //  Try to store encryption key in a file
                    storeEncryptionKey(masterEncryptionKey, AutomatorServer.serverInstance.getWorkingDirectory(),
                            MASTER_ENCRYPTION_KEY_FILE);
                }
            } catch (Exception ex) {
                logger.error("Error generating master encryption key: {}", ex.getMessage(), ex);
            }
        }
        return masterEncryptionKey;
    }

    /**
     * Returns true if the config folder exists and our process can read it
     *
     * @return boolean true if our process can read the config folder
     */
    public static boolean canReadConfigFolder() {
        File configFolderFile = getSettingsFolder();

        // A missing folder fails the check as well as an unreadable one.
        boolean canRead = configFolderFile.exists() && configFolderFile.canRead();
        if (!canRead) {
            logger.warn("Unable to read config folder: {}{}", AutomatorServer.serverInstance.getWorkingDirectory(),
                    AUTOMATOR_CONFIG_FOLDER);
        }
        return canRead;
    }

    /**
     * Returns true if the config folder exists and our process can write to it
     *
     * @return boolean true if our process can write to the config folder
     */
    public static boolean canWriteConfigFolder() {
        File configFolderFile = getSettingsFolder();

        // A missing folder fails the check as well as an unwritable one.
        boolean canWrite = configFolderFile.exists() && configFolderFile.canWrite();
        if (!canWrite) {
            logger.warn("Cannot write to config folder: {}{}",
                    AutomatorServer.serverInstance.getWorkingDirectory(),
                    AUTOMATOR_CONFIG_FOLDER);
        }
        return canWrite;
    }

    /**
     * Clear all local records for configurations for testing purposes
     */
    public static void clearConfigurations() {
        synchronized (configurations) {
            // Clears only the in-memory map; stored files stay on disk.
            configurations.clear();
        }
    }

    /**
     * Delete any existing local configuration files for testing purposes
     */
    public static void clearConfigurationFiles() {
        synchronized (configurations) {
            // A copy, as deleteStoredConfiguration may load the master configuration into the map.
            for (ConfigurationV3 config : new ArrayList<>(configurations.values())) {
                // Each file is deleted while the map lock is held.
                deleteStoredConfiguration(config);
            }
        }
    }

    /**
     * Overwrite the master encryption key.
     *
     * @param _masterEncryptionKey SecretKey new master encryption key to set
     */
    public static void setMasterEncryptionKey(SecretKey _masterEncryptionKey) {
        // Configurations already persisted under the previous key will not decrypt with the new
        // one. Passing null makes the next getMasterEncryptionKey call resolve the key again.
        masterEncryptionKey = _masterEncryptionKey;
    }
}
