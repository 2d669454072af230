/*
 * Turns the language enum of a request into a java.util.Locale by matching constant names against
 * SupportedLocale, with English as the fallback.
 */
package com.veltalix.automator.datatype;

import com.veltalix.automator.util.SupportedLocale;
import com.veltalix.proto.Authentication;

import java.util.Locale;

/**
 * Maps the language of a request to a Locale.
 */
public class Locales {

    private Locales() {
    }

    /**
     * @param supportedLanguage the language of the request
     * @return the SupportedLocale of the same name, or English (en_US) if there is none
     */
    public static Locale getLocale(Authentication.SupportedLanguage supportedLanguage) {
        for (SupportedLocale supportedLocale : SupportedLocale.values()) {
            // Matching uses the exact, case-sensitive constant name, so a language whose name
            // differs from every SupportedLocale constant falls through to English.
            if (supportedLocale.name().equals(supportedLanguage.name())) {
                return supportedLocale.getLocale();
            }
        }
        return SupportedLocale.ENGLISH.getLocale();
    }
}
