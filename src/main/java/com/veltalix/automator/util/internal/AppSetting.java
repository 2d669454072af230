/*
 * Defines each application setting with its property name, an optional environment variable, a
 * value type and a default stored as text. AppSettings reads these entries when it looks a setting
 * up in the environment, then in build properties, and then here. getDefaultValue parses the
 * default to the declared type. A setting can be found by its constant name, its property name or
 * its environment variable name.
 */
package com.veltalix.automator.util.internal;

import com.veltalix.automator.deviceapproval.Configuration;
import com.veltalix.proto.SsoCloud;

/**
 * An Enum containing all the app settings in one place.
 */
public enum AppSetting {
    /**
     * An empty default is still non-null, so lookups return "" for it rather than null.
     */
    AUTOMATOR_CONFIG_KEY(
            AppSettings.AUTOMATOR_CONFIG_KEY_SETTING,
            AppSettings.AUTOMATOR_CONFIG_KEY_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            ""),
    AUTOMATOR_HOST(
            AppSettings.AUTOMATOR_HOST_SETTING,
            AppSettings.AUTOMATOR_HOST_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            "localhost"),
    AUTOMATOR_PORT(
            AppSettings.AUTOMATOR_PORT_SETTING,
            AppSettings.AUTOMATOR_PORT_ENV_VARIABLE,
            SsoCloud.DataType.INTEGER,
            String.valueOf(443)),
    /**
     * A null environment variable means this setting can come only from build properties or its
     * default.
     */
    BUILD_NUMBER(
            AppSettings.BUILD_NUMBER_SETTING,
            null,
            SsoCloud.DataType.STRING,
            String.valueOf(999)),
    DISABLE_SNI_CHECK(
            AppSettings.DISABLE_SNI_CHECK_SETTING,
            AppSettings.DISABLE_SNI_CHECK_ENV_VARIABLE,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(false)),
    EMAIL_DOMAINS(
            AppSettings.EMAIL_DOMAINS_SETTING,
            AppSettings.EMAIL_DOMAINS_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            ""),
    ENABLE_RATE_LIMITS(
            AppSettings.ENABLE_RATE_LIMITS_SETTING,
            AppSettings.ENABLE_RATE_LIMITS_ENV_VARIABLE,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(false)),
    ENABLE_SAML2(
            AppSettings.ENABLE_SAML2_SETTING,
            AppSettings.ENABLE_SAML2_ENV_VARIABLE,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(true)),
    FILTER_BY_EMAIL_DOMAINS(
            AppSettings.FILTER_BY_EMAIL_DOMAINS_SETTING,
            AppSettings.FILTER_BY_EMAIL_DOMAINS_ENV_VARIABLE,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(false)),
    IP_ADDRESS_ALLOW(
            AppSettings.IP_ADDRESS_ALLOW_SETTING,
            AppSettings.IP_ADDRESS_ALLOW_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            ""),
    IP_ADDRESS_DENY(
            AppSettings.IP_ADDRESS_DENY_SETTING,
            AppSettings.IP_ADDRESS_DENY_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            ""),
    PERSIST_STATE(
            AppSettings.PERSIST_STATE_SETTING,
            null,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(true)),
    SSL_CERTIFICATE(
            AppSettings.SSL_CERTIFICATE_SETTING,
            AppSettings.SSL_CERTIFICATE_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            ""),
    SSL_CERTIFICATE_FILE(
            AppSettings.SSL_CERTIFICATE_FILE_SETTING,
            AppSettings.SSL_CERTIFICATE_FILE_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            "/config/ssl-certificate.pfx"),
    SSL_CERTIFICATE_FILE_PASSWORD(
            AppSettings.SSL_CERTIFICATE_FILE_PASSWORD_SETTING,
            AppSettings.SSL_CERTIFICATE_FILE_PASSWORD_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            "/config/ssl-certificate-password.txt"),
    SSL_CERTIFICATE_KEY_PASSWORD(
            AppSettings.SSL_CERTIFICATE_KEY_PASSWORD_SETTING,
            AppSettings.SSL_CERTIFICATE_KEY_PASSWORD_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            "/config/ssl-certificate-password.txt"),
    /**
     * Stores the configured default mode as text; getSslConfigTypeSetting passes that text to
     * SSLConfigType.fromLabel.
     */
    SSL_MODE(
            AppSettings.SSL_MODE_SETTING,
            AppSettings.SSL_MODE_ENV_VARIABLE,
            SsoCloud.DataType.STRING,
            Configuration.DEFAULT_SSL_MODE.toString()),
    VERSION(
            AppSettings.VERSION_SETTING,
            null,
            SsoCloud.DataType.STRING,
            "99.9.9"),
    AUTOMATOR_DEBUG(
            AppSettings.AUTOMATOR_DEBUG_SETTING,
            AppSettings.AUTOMATOR_DEBUG_ENV_VARIABLE,
            SsoCloud.DataType.BOOLEAN,
            String.valueOf(false));

    private final String settingName;
    private final String environmentVariableName;
    private final SsoCloud.DataType dataType;
    /**
     * Always kept as text; getDefaultValue converts it according to dataType on each call.
     */
    private final String defaultValue;

    private AppSetting(String settingName, String environmentVariableName, SsoCloud.DataType dataType, String defaultValue) {
        this.settingName = settingName;
        this.environmentVariableName = environmentVariableName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    /**
     * Tries the constant name first, then the property name, so both "AUTOMATOR_PORT" and
     * "automator_port" resolve to AUTOMATOR_PORT; any other name returns null.
     */
    public static AppSetting getSettingByName(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            for (AppSetting setting : values()) {
                if (setting.getSettingName().equals(name)) {
                    return setting;
                }
            }
            return null;
        }
    }

    /**
     * Also accepts a constant name, which already covers variables named the same as their
     * constant, such as SSL_MODE. "IP_ALLOW" differs from IP_ADDRESS_ALLOW and is found only by
     * the loop. Returns null when nothing matches.
     */
    public static AppSetting getSettingByEnvVariable(String environmentVariableName) {
        try {
            return valueOf(environmentVariableName);
        } catch (IllegalArgumentException e) {
            for (AppSetting setting : values()) {
                // some settings have no environment variable
                if (environmentVariableName.equals(setting.getEnvironmentVariableName())) {
                    return setting;
                }
            }
            return null;
        }
    }

    public String getSettingName() {
        return settingName;
    }

    public String getEnvironmentVariableName() {
        return environmentVariableName;
    }

    public String getDefaultValueAsString() {
        return defaultValue;
    }

    /**
     * Converts the stored text to the declared type: BOOLEAN "false" becomes Boolean.FALSE and
     * INTEGER "443" becomes 443. A parse failure, or a type with no case here, falls through to
     * the raw string, so callers that cast the result can receive a String.
     */
    public Object getDefaultValue() {
        if (defaultValue == null) return null;
        try {
            switch (dataType) {
                case STRING -> {
                    return defaultValue;
                }
                case BOOLEAN -> {
                    return Boolean.valueOf(defaultValue);
                }
                case INTEGER -> {
                    return Integer.valueOf(defaultValue);
                }
            }
        } catch (Exception ex) {
            // The message names the environment variable, which is null for settings that have
            // none.
            AppSettings.logger.error("Unable to parse {}={} as an {} value", environmentVariableName, defaultValue, dataType);
        }
        return defaultValue;
    }

    public SsoCloud.DataType getDataType() {
        return this.dataType;
    }
}
