/*
 * Maps language tags and language/country codes onto a fixed set of supported locales, and falls
 * back to en_US when nothing matches. Each constant builds its Locale when it is created. The
 * static block then indexes every constant two ways: by exact tag, and by language code with that
 * language's default first. The lookup overloads narrow their input step by step. The
 * three-argument form tries an exact tag, then splits the tag into pieces. The tag form parses
 * with a regex. Both end in the language/country form, which picks a country-specific match or the
 * language's first entry.
 */
package com.veltalix.automator.util;

import com.google.common.base.Strings;
import com.veltalix.automator.rest.AutomatorEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum SupportedLocale {
    ARABIC             ("ar", "AE", true),
    BRITISH            ("en", "GB", false),
    CHINESE            ("zh", "CN", true),
    CHINESE_HONG_KONG  ("zh", "HK", false),
    CHINESE_TAIWAN     ("zh", "TW", false),
    DUTCH              ("nl", "NL", true),
    ENGLISH            ("en", "US", true),
    FINNISH            ("fi", "FI", true),
    FRENCH             ("fr", "FR", true),
    GERMAN             ("de", "DE", true),
    GREEK              ("el", "GR", true),
    HEBREW_TRADITIONAL ("iw", "IL", true),
    HEBREW             ("he", "IL", true),
    ITALIAN            ("it", "IT", true),
    JAPANESE           ("ja", "JP", true),
    KOREAN             ("ko", "KR", true),
    POLISH             ("pl", "PL", true),
    PORTUGUESE         ("pt", "PT", true),
    PORTUGUESE_BRAZIL  ("pt", "BR", false),
    ROMANIAN           ("ro", "RO", true),
    RUSSIAN            ("ru", "RU", true),
    SLOVAK             ("sk", "SK", true),
    SPANISH            ("es", "ES", true),
    SWEDISH            ("sv", "SE", true);

    private final static Map<String, List<SupportedLocale>> languageBasedMap;
    private final static Map<String, SupportedLocale> localeBasedMap;
    /**
     * Matches a lowercase two-letter language with an optional uppercase two-letter country after
     * "_" or "-". Mixed case such as "en-gb" does not match.
     */
    private final static Pattern languageTagMatcher = Pattern.compile("([a-z]{2})(?:[_-]([A-Z]{2}))?");

    static {
        languageBasedMap = new HashMap<>();
        localeBasedMap = new HashMap<>();
        for (SupportedLocale value : SupportedLocale.values()) {
            String ourLanguageTag = value.languageCode + "_" + value.countryCode;
            // Registers both the underscore form and the hyphenated language tag, for example
            // "en_GB" and "en-GB", so the three-argument lookup accepts either.
            localeBasedMap.put(ourLanguageTag, value);
            localeBasedMap.put(value.locale.toLanguageTag(), value);
            localeBasedMap.put(value.getLocale().toLanguageTag(), value);
            List<SupportedLocale> locales = languageBasedMap.computeIfAbsent(value.languageCode, k->new ArrayList<>());
            // Defaults go to the front of the list. For example, BRITISH is added first and
            // ENGLISH is then inserted at index 0, giving [ENGLISH, BRITISH] for "en".
            if (value.defaultForLanguage) {
                locales.add(0, value);
            } else {
                locales.add(value);
            }
        }
    }

    /**
     * Given a language tag, tries to return a Locale from our list of supported locales. If the tag cannot be matched to one, will return
     * Locale.US
     * @param languageTag the language tag (example: en-GB)
     * @return the Locale (example: en_GB)
     */
    public static Locale lookup(String languageTag) {
        // Any tag the pattern rejects, such as "english" or "en-gb", falls through to Locale.US
        // rather than being parsed further.
        var matchResult = languageTagMatcher.matcher(languageTag);
        if (matchResult.matches()) {
            String language = matchResult.group(1);
            String country = matchResult.group(2);
            return lookup(language, country);
        }

        return Locale.US;
    }

    /**
     * Tries to return a Locale given the language and country codes. If cannot find a match, returns Locale.US
     * @param language the language code (an ISO 639 value)
     * @param country the country code (an ISO 3166-1 value)
     * @return the Locale (example: en_US)
     */
    public static Locale lookup(String language, String country) {
        // Null inputs become empty strings, and case is normalized to match the stored codes, so
        // "PT"/"br" finds PORTUGUESE_BRAZIL.
        language = Strings.nullToEmpty(language).toLowerCase();
        country = Strings.nullToEmpty(country).toUpperCase();

        if (StringUtils.isBlank(language)) {
            return ENGLISH.locale;
        }

        // Macau Chinese has no constant of its own and is sent to the Taiwan entry explicitly.
        if (language.equals("zh") && country.equals("MO")) {
            return CHINESE_TAIWAN.getLocale();
        }

        var locales = languageBasedMap.get(language);
        if (locales != null && !locales.isEmpty()) {
            // Only languages with several variants search by country. "de","AT" skips the loop and
            // gets de_DE, while "pt","" finds no country match and gets the list head, PORTUGUESE.
            if (locales.size() > 1) {
                for (var l : locales) {
                    if (country.equals(l.countryCode)) {
                        return l.locale;
                    }
                }
            }

            return locales.get(0).locale;
        }

        return ENGLISH.locale;
    }

    public static Locale lookup(String locale, String language, String country) {

        // An exact tag hit wins outright. Otherwise the tag's pieces replace the separate language
        // argument. The country argument is kept only when the tag has a single piece: "fr-CA"
        // becomes fr/CA and resolves to FRENCH, and "es" with country "MX" resolves to SPANISH.
        if (!StringUtils.isBlank(locale)) {
            var l = localeBasedMap.get(locale);
            if (l != null) {
                return l.locale;
            }

            String[] localePieces = locale.split("[-_]");
            language = localePieces[0];
            if (localePieces.length > 1) {
                country = localePieces[1];
            }
        }

        return lookup(language, country);
    }

    private final String languageCode;
    private final String countryCode;
    private final boolean defaultForLanguage;
    private final Locale locale;

    SupportedLocale(String languageCode, String countryCode, boolean defaultForLanguage) {
        this.languageCode = languageCode.toLowerCase();
        this.countryCode = countryCode.toUpperCase();
        this.defaultForLanguage = defaultForLanguage;

        if (languageCode.equals("zh_MO")) {
            this.locale = Locale.TAIWAN;
        } else {
            this.locale = new Locale(languageCode, countryCode);
        }

        // Reports, without failing, any non-English constant whose Locale equals one of the
        // built-in English locales.
        if ((locale.equals(Locale.US) || locale.equals(Locale.ENGLISH) || locale.equals(Locale.UK))
            && !languageCode.equals("en")) {
            AutomatorEndpoint.logger.error("SupportedLocale initialization error: {}_{} is incorrectly mapped to English !!!", languageCode, countryCode);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Locale getLocale() {
        return locale;
    }
}
