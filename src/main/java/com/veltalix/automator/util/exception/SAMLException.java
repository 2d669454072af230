/*
 * Unchecked exception built the same way as ApiValidationException. A language is turned into a
 * Locale via Locales, and the Locale into translated text via the code's translation key in
 * TranslationBean. It ends in the constructor that stores all four fields. Callers read the code,
 * the localized message, the raw text, and the detail with any cause message appended.
 */
package com.veltalix.automator.util.exception;

import com.veltalix.automator.datatype.Locales;
import com.veltalix.automator.util.TranslationBean;
import com.veltalix.proto.Authentication;

import java.util.Locale;

public class SAMLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ResponseCode responseCode;
    private final String nonTranslatedSimpleText;
    private final String additionalInfo;
    private final String translatedMessage;

    public SAMLException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage) {
        this(responseCode, nonTranslatedSimpleText, supportedLanguage, null);
    }

    public SAMLException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage, String additionalInfo) {
        this(responseCode, nonTranslatedSimpleText, supportedLanguage, additionalInfo, null);
    }

    public SAMLException(ResponseCode responseCode, String nonTranslatedSimpleText, Authentication.SupportedLanguage supportedLanguage, String additionalInfo, Throwable cause) {
        this(responseCode, nonTranslatedSimpleText, Locales.getLocale(supportedLanguage), additionalInfo, cause);
    }

    public SAMLException(ResponseCode responseCode, String nonTranslatedSimpleText, Locale locale, String additionalInfo, Throwable cause) {
        this(responseCode, nonTranslatedSimpleText, TranslationBean.translate(responseCode.getTranslationKey(), locale), additionalInfo, cause);
    }

    /**
     * Builds the message as the code name plus the detail, e.g. "bad_request user" for the detail
     * "user". Only bad_request substitutes XXX: a translated text "Error XXX" with simple text
     * "E42" becomes "Error E42", while other codes keep the translated text unchanged.
     */
    public SAMLException(ResponseCode responseCode, String nonTranslatedSimpleText, String translatedMessage, String additionalInfo, Throwable cause) {
        super(responseCode.name() + " " + (additionalInfo == null ? "" : additionalInfo), cause);
        this.responseCode = responseCode;
        this.nonTranslatedSimpleText = nonTranslatedSimpleText;
        // Null detail is turned into an empty string here, so for these constructors
        // getAdditionalInfo never prints "null".
        this.additionalInfo = (additionalInfo == null) ? "" : additionalInfo;
        if (responseCode == ResponseCode.bad_request) {
            translatedMessage = translatedMessage.replace("XXX", nonTranslatedSimpleText);
        }
        this.translatedMessage = translatedMessage;
    }

    /**
     * Records files_upload_fail whatever code the wrapped exception holds, and uses its message
     * key, possibly null, as the detail; super(e) makes that exception the cause.
     */
    public SAMLException(ResponseException e, Authentication.SupportedLanguage supportedLanguage) {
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
     * Appends ", " and the cause's message when a cause exists; with none, only the stored detail
     * comes back.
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
