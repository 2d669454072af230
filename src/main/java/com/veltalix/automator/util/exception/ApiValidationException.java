/*
 * Unchecked exception that pairs a ResponseCode with a localized user message, raw text and extra
 * detail. The SupportedLanguage constructors resolve a Locale through Locales. The Locale
 * constructor looks up the code's translation key through TranslationBean. All of them end in the
 * constructor that takes an already translated message and fills every field. getAdditionalInfo
 * joins the stored detail with the cause's message.
 */
package com.veltalix.automator.util.exception;

import com.veltalix.automator.datatype.Locales;
import com.veltalix.automator.util.TranslationBean;
import com.veltalix.proto.Authentication;

import java.util.Locale;

public class ApiValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ResponseCode responseCode;
    private final String nonTranslatedSimpleText;
    private final String additionalInfo;
    private final String translatedMessage;

    public ApiValidationException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage) {
        this(responseCode, nonTranslatedSimpleText, supportedLanguage, null);
    }

    public ApiValidationException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage, String additionalInfo) {
        this(responseCode, nonTranslatedSimpleText, supportedLanguage, additionalInfo, null);
    }

    public ApiValidationException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage, String additionalInfo, Throwable cause) {
        this(responseCode, nonTranslatedSimpleText, Locales.getLocale(supportedLanguage), additionalInfo, cause);
    }

    public ApiValidationException(ResponseCode responseCode, String nonTranslatedSimpleText, Locale locale, String additionalInfo, Throwable cause) {
        this(responseCode, nonTranslatedSimpleText, TranslationBean.translate(responseCode.getTranslationKey(), locale), additionalInfo, cause);
    }

    /**
     * The exception message is the code name, a space and the detail, e.g. "exists " when
     * additionalInfo is null, which is stored as an empty string. For bad_request the placeholder
     * XXX in the translated text is replaced by nonTranslatedSimpleText, so both must be non-null
     * for that code.
     */
    public ApiValidationException(ResponseCode responseCode, String nonTranslatedSimpleText, String translatedMessage, String additionalInfo, Throwable cause) {
        super(responseCode.name() + " " + (additionalInfo == null ? "" : additionalInfo), cause);
        this.responseCode = responseCode;
        this.nonTranslatedSimpleText = nonTranslatedSimpleText;
        this.additionalInfo = (additionalInfo == null) ? "" : additionalInfo;
        if (responseCode == ResponseCode.bad_request) {
            translatedMessage = translatedMessage.replace("XXX", nonTranslatedSimpleText);
        }
        this.translatedMessage = translatedMessage;
    }

    /**
     * Records files_upload_fail whatever code the wrapped exception holds. It takes the detail
     * from that exception's message key, which is null when the exception was built with only a
     * code.
     */
    public ApiValidationException(ResponseException e, Authentication.SupportedLanguage supportedLanguage) {
        super(e);
        this.responseCode = ResponseCode.files_upload_fail;
        this.additionalInfo = e.getMessageKey();
        this.translatedMessage = "TODO: not implemented";
        this.nonTranslatedSimpleText = "TODO: not implemented";
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Example: detail "uid=7" with a cause whose message is "timeout" yields "uid=7, timeout";
     * without a cause only the detail is returned.
     */
    public String getAdditionalInfo() {
        return additionalInfo + (super.getCause() == null ? "" : (", " + super.getCause().getMessage()));
    }

    public String getTranslatedMessage() {
        return translatedMessage;
    }

    public String getNonTranslatedSimpleText() {
        return nonTranslatedSimpleText;
    }
}
