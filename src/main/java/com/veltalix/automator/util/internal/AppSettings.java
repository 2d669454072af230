/*
 * Resolves application settings for the rest of the program, with one typed getter for each kind
 * of value. Every getter uses the same order: the setting's environment variable if it has one and
 * it is set, then the injected build properties, then the AppSetting default, and finally a fixed
 * fallback with an error log. Environment values therefore override build properties. The String
 * overloads look the setting up by name before delegating to the AppSetting overloads, and Guice
 * provides the class as a singleton.
 */
package com.veltalix.automator.util.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.automator.datatype.BuildProperties;
import com.veltalix.automator.datatype.SSLConfigType;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class AppSettings {
    /**
     * Public so that AppSetting can log failures to parse a default through it.
     */
    public static final Logger logger = LogManager.getLogger(AppSettings.class);

    /**
     * Environment variable names; AppSetting reads them from the same package.
     */
    protected static final String AUTOMATOR_DEBUG_ENV_VARIABLE = "AUTOMATOR_DEBUG";
    protected static final String AUTOMATOR_CONFIG_KEY_ENV_VARIABLE = "AUTOMATOR_CONFIG_KEY";
    protected static final String AUTOMATOR_HOST_ENV_VARIABLE = "AUTOMATOR_HOST";
    protected static final String AUTOMATOR_PORT_ENV_VARIABLE = "AUTOMATOR_PORT";
    protected static final String DISABLE_SNI_CHECK_ENV_VARIABLE = "DISABLE_SNI_CHECK";
    protected static final String EMAIL_DOMAINS_ENV_VARIABLE = "EMAIL_DOMAINS";
    protected static final String ENABLE_RATE_LIMITS_ENV_VARIABLE = "ENABLE_RATE_LIMITS";
    protected static final String ENABLE_SAML2_ENV_VARIABLE = "ENABLE_SAML2";
    protected static final String FILTER_BY_EMAIL_DOMAINS_ENV_VARIABLE = "FILTER_BY_EMAIL_DOMAINS";
    protected static final String IP_ADDRESS_ALLOW_ENV_VARIABLE = "IP_ALLOW";
    protected static final String IP_ADDRESS_DENY_ENV_VARIABLE = "IP_DENY";
    protected static final String SSL_CERTIFICATE_ENV_VARIABLE = "SSL_CERTIFICATE";
    protected static final String SSL_CERTIFICATE_FILE_ENV_VARIABLE = "SSL_CERTIFICATE_FILE";
    protected static final String SSL_CERTIFICATE_FILE_PASSWORD_ENV_VARIABLE = "SSL_CERTIFICATE_FILE_PASSWORD";
    protected static final String SSL_CERTIFICATE_KEY_PASSWORD_ENV_VARIABLE = "SSL_CERTIFICATE_KEY_PASSWORD";
    protected static final String SSL_MODE_ENV_VARIABLE = "SSL_MODE";

    /**
     * Property names looked up in build properties, and the second kind of name accepted by
     * AppSetting.getSettingByName.
     */
    public static final String AUTOMATOR_DEBUG_SETTING = "automator_debug";
    public static final String AUTOMATOR_CONFIG_KEY_SETTING = "automator_config_key";
    public static final String AUTOMATOR_HOST_SETTING = "automator_host";
    public static final String AUTOMATOR_PORT_SETTING = "automator_port";
    public static final String BUILD_NUMBER_SETTING = "build";
    public static final String DISABLE_SNI_CHECK_SETTING = "disable_sni_check";
    public static final String EMAIL_DOMAINS_SETTING = "email_domains";
    public static final String ENABLE_RATE_LIMITS_SETTING = "enable_rate_limits";
    public static final String ENABLE_SAML2_SETTING = "enable_saml2";
    public static final String FILTER_BY_EMAIL_DOMAINS_SETTING = "filter_by_email_domains";
    public static final String IP_ADDRESS_ALLOW_SETTING = "ip_allow";
    public static final String IP_ADDRESS_DENY_SETTING = "ip_deny";
    public static final String PERSIST_STATE_SETTING = "persist_state";
    public static final String SSL_CERTIFICATE_SETTING = "ssl_certificate";
    public static final String SSL_CERTIFICATE_FILE_SETTING = "ssl_certificate_file";
    public static final String SSL_CERTIFICATE_FILE_PASSWORD_SETTING = "ssl_certificate_file_password";
    public static final String SSL_CERTIFICATE_KEY_PASSWORD_SETTING = "ssl_certificate_key_password";
    public static final String SSL_MODE_SETTING = "ssl_mode";
    public static final String VERSION_SETTING = "version";

    /**
     * Second source in the lookup order; it is not final, so setBuildProperties can replace it
     * later.
     */
    private BuildProperties buildProperties;

    /**
     * Creates its own build properties for use outside Guice.
     */
    public AppSettings() {
        this.buildProperties = new BuildProperties();
    }

    /**
     * Constructor that Guice uses, receiving the build properties from the injector.
     */
    @Inject
    public AppSettings(BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AppSettings setBuildProperties(BuildProperties newValue) {
        this.buildProperties = newValue;
        return this;
    }

    /**
     * An environment variable that is set wins outright. Boolean.parseBoolean treats anything
     * other than "true" in any case as false, so "yes" resolves to false rather than falling back
     * to build properties.
     */
    public boolean getBooleanSetting(AppSetting setting) {
        String settingName = setting.getSettingName();
        String environmentVariableName = setting.getEnvironmentVariableName();
        if (environmentVariableName != null) {
            // getOrDefault with null behaves like get: null means the variable is not set, while
            // an empty value counts as set.
            String value = System.getenv().getOrDefault(environmentVariableName, null);
            if (value != null) {
                try {
                    logger.debug("Found env variable {} = {}", environmentVariableName, value);
                    return Boolean.parseBoolean(value);
                } catch (Exception ex) {
                    logger.error("Unable to parse {}={} as a boolean value", environmentVariableName, value);
                }
            } else {
                logger.debug("(Info) No environment variable found: {}", environmentVariableName);
            }
        }
        try {
            if (buildProperties.containsKey(settingName)) {
                return Boolean.parseBoolean(buildProperties.getProperty(settingName));
            }
        } catch (Exception ex) {
            logger.error("Error parsing setting {}={} - expected a Boolean value", settingName, buildProperties.getProperty(settingName));
        }

        // Casting the default to boolean requires a BOOLEAN setting; for a STRING setting such as
        // EMAIL_DOMAINS the default is a String, and the cast throws ClassCastException.
        if (setting.getDefaultValue() != null) {
            return (boolean) setting.getDefaultValue();
        }

        // Reached only when the setting has no default.
        logger.error("Unknown setting: {}.  Returning false", settingName);
        return false;
    }

    /**
     * Throws NullPointerException when the name matches no setting, because the lookup returns
     * null.
     */
    public boolean getBooleanSetting(String settingName) {
        return getBooleanSetting(Objects.requireNonNull(AppSetting.getSettingByName(settingName)));
    }

    /**
     * Uses the same lookup as the boolean overload; unknown names throw NullPointerException.
     */
    public String getStringSetting(String settingName) {
        return getStringSetting(Objects.requireNonNull(AppSetting.getSettingByName(settingName)));
    }

    /**
     * Returns the raw text from the first source that has it; an empty environment variable or
     * property is returned as it is, not skipped.
     */
    public String getStringSetting(AppSetting setting) {
        String settingName = setting.getSettingName();
        String environmentVariableName = setting.getEnvironmentVariableName();
        if (environmentVariableName != null) {
            String value = System.getenv().getOrDefault(environmentVariableName, null);
            if (value != null) {
                // string settings may hold keys or certificates, so the value is not logged
                logger.debug("Found env variable {}", environmentVariableName);
                return value;
            }
            logger.debug("(Info) No environment variable found: {}", environmentVariableName);
        }

        if (buildProperties.containsKey(settingName)) {
            return buildProperties.getProperty(settingName);
        }

        if (setting.getDefaultValue() != null) {
            // For STRING settings getDefaultValue returns the stored text, so this cast holds, and
            // an empty default such as "" is returned rather than null.
            return (String) setting.getDefaultValue();
        }

        logger.error("Unknown setting: {}.  Returning null", settingName);
        return null;
    }

    /**
     * Uses the same lookup as the other String overloads; unknown names throw
     * NullPointerException.
     */
    public int getIntegerSetting(String settingName) {
        return getIntegerSetting(Objects.requireNonNull(AppSetting.getSettingByName(settingName)));
    }

    /**
     * A malformed number in the environment is logged and skipped: with AUTOMATOR_PORT=abc the
     * method reads build properties next and, if they lack the setting, returns the default 443.
     */
    public int getIntegerSetting(AppSetting setting) {
        String settingName = setting.getSettingName();
        String environmentVariableName = setting.getEnvironmentVariableName();
        if (environmentVariableName != null) {
            String value = System.getenv().getOrDefault(environmentVariableName, null);
            if (value != null) {
                try {
                    logger.debug("Found env variable {} = {}", environmentVariableName, value);
                    return Integer.parseInt(value);
                } catch (Exception ex) {
                    logger.error("Unable to parse {}={} as an integer value", environmentVariableName, value);
                }
            } else {
                logger.debug("(Info) No environment variable found: {}", environmentVariableName);
            }
        }
        try {
            if (buildProperties.containsKey(settingName)) {
                return Integer.parseInt(buildProperties.getProperty(settingName));
            }
        } catch (Exception ex) {
            logger.error("Error parsing setting {}={} - expected an Integer value", settingName, buildProperties.getProperty(settingName));
        }

        if (setting.getDefaultValue() != null) {
            try {
                // Unboxes the Integer from getDefaultValue. If the default could not be parsed it
                // comes back as a String, the cast fails, and the method logs and returns 0.
                return (int) setting.getDefaultValue();
            } catch (Exception ex) {
                logger.error("Unable to parse {} as an integer value", setting.getDefaultValueAsString());
            }
        }

        logger.error("Unknown setting: {}.  Returning 0", settingName);
        return 0;
    }

    /**
     * Uses the same order as the other getters, with each source's text converted by
     * SSLConfigType.fromLabel; unlike the boolean and integer getters there is no catch, so
     * anything fromLabel throws reaches the caller.
     */
    public SSLConfigType getSslConfigTypeSetting(AppSetting setting) {
        String settingName = setting.getSettingName();
        String environmentVariableName = setting.getEnvironmentVariableName();
        if (environmentVariableName != null) {
            String value = System.getenv().getOrDefault(environmentVariableName, null);
            if (value != null) {
                logger.debug("Found env variable {} = {}", environmentVariableName, value);
                return SSLConfigType.fromLabel(value);
            }
            logger.debug("(Info) No environment variable found: {}", environmentVariableName);
        }

        if (buildProperties.containsKey(settingName)) {
            return SSLConfigType.fromLabel(buildProperties.getProperty(settingName));
        }

        if (setting.getDefaultValue() != null) {
            // Uses the raw default text rather than getDefaultValue, because fromLabel takes a
            // label string.
            return SSLConfigType.fromLabel(setting.getDefaultValueAsString());
        }

        logger.error("Unknown setting: {}.  Returning null", settingName);
        return null;
    }
}
