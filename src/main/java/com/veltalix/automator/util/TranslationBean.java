/*
 * Looks up localized text in the "translation.Resources" bundle family. It tries the requested
 * locale first, then US English, and finally returns the key itself. Keys in nonTranslatedStrings
 * are returned without a missing-key warning.
 */
package com.veltalix.automator.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranslationBean {

  private TranslationBean() {
  }

  private static final Logger logger = LogManager.getLogger(TranslationBean.class);

  /**
   * Keys that are expected to have no bundle entry. The static block fills this list once, and
   * after that it is only read.
   */
  private static final List<String> nonTranslatedStrings = new ArrayList<>();

  static {
    nonTranslatedStrings.add("key");
    nonTranslatedStrings.add("bad_request");
    nonTranslatedStrings.add("session_token_expired");
    nonTranslatedStrings.add("replay");
    nonTranslatedStrings.add("session_token");
    nonTranslatedStrings.add("unable_to_allocate_enterprise_contact");
    nonTranslatedStrings.add("region_redirect");
    nonTranslatedStrings.add("expired_transmission_key");
    nonTranslatedStrings.add("cant_add_admin_role");
    nonTranslatedStrings.add("throttled");
    nonTranslatedStrings.add("device_disabled");
    nonTranslatedStrings.add("not_allowed_to_delete");
    nonTranslatedStrings.add("device_not_registered");
  }

  public static ResourceBundle getResourceBundle(Locale locale) {
    return ResourceBundle.getBundle("translation.Resources", locale);
  }

  /**
   * Any error from a missing bundle or key is swallowed at each step. Locale.US is retried only
   * when the given locale is not the Locale.US instance. If both lookups fail, the key comes back
   * unchanged.
   */
  public static String translate(String key, Locale locale) {
    try {
      return getResourceBundle(locale).getString(key);
    } catch (Exception ignored) {
    }
    try {
      if (locale != Locale.US) {
        return getResourceBundle(Locale.US).getString(key);
      }
    } catch (Exception ignored) {
    }
    // Only keys that are not on the list are logged, so expected misses stay quiet.
    if (!nonTranslatedStrings.contains(key)) {
      logger.warn("Did not find key '" + key + "' for locale " + locale);
    }
    return key;
  }
}
