package com.veltalix.automator.util.exception;

import com.veltalix.automator.util.TranslationBean;

import jakarta.ws.rs.core.Response.Status;

import static jakarta.ws.rs.core.Response.Status.*;

import java.util.Locale;

/**
 * Maps each error name to an HTTP status, a translation key and a client-facing code. When the key
 * or code is omitted, it defaults to the constant's own name. Renaming a constant therefore
 * changes what clients receive and which translation is looked up.
 */
public enum ResponseCode {
    /**
     * The only success entry, mapped to 200 with key "ok".
     */
    ok(OK),
    access_request_popup(FORBIDDEN, "access_request_popup"),
    check_email(FORBIDDEN, "please_check_email"),
    client_version(FORBIDDEN, "please_update_generic"),
    user_locked(FORBIDDEN, "account_locked"),
    device_locked(FORBIDDEN, "device_locked"),
    device_needs_approval(FORBIDDEN, "device_needs_approval"),
    domain_already_taken(FORBIDDEN, "domain_already_taken"),
    enterprise_not_licensed(FORBIDDEN, "enterprise_not_licensed"),
    /**
     * Constants with no key use their name as the key, so exists is translated under "exists".
     */
    exists(FORBIDDEN),
    license_expired(FORBIDDEN, "expired_please_purchase"),
    license_not_found(FORBIDDEN),
    expired(FORBIDDEN),
    session_token(FORBIDDEN),
    /**
     * Shares the "session_not_allowed" text with auth_failed.
     */
    session_token_expired(FORBIDDEN, "session_not_allowed"),
    replay(FORBIDDEN),
    throttled(FORBIDDEN),
    general_unauthorized(UNAUTHORIZED),
    key(UNAUTHORIZED),
    signature(UNAUTHORIZED),
    /**
     * The only 500 entry. It shares "generic_error_with_error_code" with bad_request, but only
     * bad_request gets the XXX substitution in the exception classes.
     */
    unknown(INTERNAL_SERVER_ERROR, "generic_error_with_error_code"),
    region_redirect(UNAUTHORIZED),
    restricted_client_type(FORBIDDEN),
    share_restricted(FORBIDDEN, "share_restricted"),
    create_folder_restricted(FORBIDDEN, "create_folder_restricted"),
    share_record_with_attachment_restricted(FORBIDDEN, "share_record_with_attachment_restricted"),
    /**
     * This key is a plain sentence and is passed to TranslationBean.translate unchanged.
     */
    too_many_requests(TOO_MANY_REQUESTS, "too many requests, try again later"),

    /**
     * Device request response.
     */
    device_request(BAD_REQUEST),

    /**
     * Cannot decrypt response.
     */
    cannot_decrypt(BAD_REQUEST),

    /**
     * Cannot encrypt response.
     */
    cannot_encrypt(BAD_REQUEST),

    /**
     * Device token response.
     */
    device_token(BAD_REQUEST),

    /**
     * Invalid device token response.
     */
    invalid_device_token(FORBIDDEN, "invalid_device_token"),

    /**
     * Invalid validation code response.
     */
    invalid_validation_code(FORBIDDEN, "groups.invalid_validation_code"),

    /**
     * Approval request not found response.
     */
    approval_request_not_found(FORBIDDEN, "approval_request_not_found"),

    /**
     * Device verification code expired response.
     */
    device_verification_code_expired(FORBIDDEN, "link_has_expired_device"),

    /**
     * Resend device approval request response.
     */
    resend_device_approval_request(BAD_REQUEST),

    /**
     * Device disabled response.
     */
    device_disabled(FORBIDDEN, "device_disabled"),

    /**
     * Device data key exists response.
     */
    device_data_key_exists(FORBIDDEN),

    /**
     * Locale response.
     */
    locale(BAD_REQUEST),

    /**
     * Bad request response.
     */
    bad_request(BAD_REQUEST, "generic_error_with_error_code"),

    /**
     * Username response.
     */
    username(BAD_REQUEST),

    /**
     * Username must be email response.
     */
    username_must_be_email(BAD_REQUEST, "Please_enter_valid_email_address"),

    /**
     * Username conflict response.
     */
    username_conflict(FORBIDDEN, "username_conflict"),

    /**
     * Username limited response.
     */
    username_limited(FORBIDDEN, "username_reached_limit"),

    /**
     * Bad API version response.
     */
    bad_api_version(BAD_REQUEST),

    /**
     * Transmission key response.
     */
    transmission_key(BAD_REQUEST),

    /**
     * Enterprise personal account token response.
     */
    enterprise_personal_account_token(BAD_REQUEST),

    /**
     * KInfo server error response.
     */
    kinfo_server_error(BAD_REQUEST),

    /**
     * Must use SSO response.
     */
    must_use_sso(BAD_REQUEST),

    /**
     * Must not use SSO response.
     */
    must_not_use_sso(BAD_REQUEST),

    /**
     * SSO enterprise domain not found response.
     */
    sso_enterprise_domain_not_found(FORBIDDEN, "sso_enterprise_domain_not_found"),

    /**
     * One alias allowed response.
     */
    one_alias_allowed(FORBIDDEN, "one_alias_allowed"),

    /**
     * Invalid alias response.
     */
    invalid_alias(FORBIDDEN, "invalid_alias"),

    /**
     * IP address not allowed response.
     */
    ip_address_not_allowed(FORBIDDEN, "ip_address_not_allowed"),

    /**
     * Enterprise expired popup message response.
     */
    enterprise_expired_popup_message(FORBIDDEN, "enterprise_expired_popup_message"),

    /**
     * Invalid link response.
     */
    invalid_link(FORBIDDEN, "invalid_link"),

    /**
     * User approval required response.
     */
    USER_APPROVAL_REQUIRED,

    /**
     * Registration required response.
     */
    REGISTRATION_REQUIRED,

    /**
     * Device user throttled response.
     */
    DEVICE_USER_THROTTLED,

    /**
     * Two factor required response.
     */
    two_factor_required(FORBIDDEN),

    /**
     * Two factor expired response.
     */
    two_factor_expired(FORBIDDEN),

    /**
     * Two factor code invalid response.
     */
    two_factor_code_invalid(FORBIDDEN, "two_factor_invalid_totp"),

    /**
     * RSA PIN required response.
     */
    rsa_pin_required(UNAUTHORIZED),

    /**
     * RSA PIN accepted response.
     */
    rsa_pin_accepted(UNAUTHORIZED),

    /**
     * RSA PIN rejected response.
     */
    rsa_pin_rejected(UNAUTHORIZED),

    /**
     * RSA next code required response.
     */
    rsa_next_code_required(UNAUTHORIZED),

    /**
     * DUO needs enrollment response.
     */
    duo_needs_enrollment(UNAUTHORIZED),

    /**
     * Auth failed response.
     */
    auth_failed(FORBIDDEN, "session_not_allowed"),

    /**
     * Login not available response.
     */
    login_not_available(FORBIDDEN),

    /**
     * Login not available admin response.
     */
    login_not_available_admin(FORBIDDEN),

    /**
     * Access denied response.
     */
    access_denied(FORBIDDEN),

    /**
     * No approval necessary response.
     */
    no_approval_necessary(CONFLICT),

    /**
     * User does not exist response.
     */
    user_does_not_exist(FORBIDDEN, "sf_user_does_not_exist"),

    /**
     * User email already in use response.
     */
    user_email_already_in_use(BAD_REQUEST, "reset_user_email_in_use"),

    /**
     * Doesn't exist response.
     */
    doesnt_exist(FORBIDDEN),

    /**
     * Invalid email response.
     */
    invalid_email(FORBIDDEN, "Email_not_valid"),

    /**
     * Can't be self response.
     */
    cant_be_self(FORBIDDEN),

    /**
     * Files upload failure response.
     */
    files_upload_fail(FORBIDDEN),

    /**
     * Maximum file count reached response.
     */
    maximum_file_count_reached(FORBIDDEN, "file_max_file_count"),

    /**
     * Version incompatible response.
     */
    version_incompatible(FORBIDDEN, "version_incompatible"),

    /**
     * Verification code failed response.
     */
    verification_code_failed(FORBIDDEN),

    /**
     * Security question failure response.
     */
    security_question_failure(FORBIDDEN, "Security_question_failure"),

    /**
     * Link or code expired response.
     */
    link_or_code_expired(FORBIDDEN, "link_or_code_expired"),

    /**
     * Not allowed to share response.
     */
    not_allowed_to_share(FORBIDDEN, "kfg_share_restricted_by_admin"),

    /**
     * Not allowed to share to group response.
     */
    not_allowed_to_share_to_group(FORBIDDEN, "kfg_share_restricted_to_group", "not_allowed_to_share"),

    /**
     * Not allowed to delete response.
     */
    not_allowed_to_delete(FORBIDDEN),

    /**
     * Not authorized response.
     */
    not_authorized(FORBIDDEN, "groups_console_upsell"),

    /**
     * Login token expired response.
     */
    login_token_expired(NOT_ACCEPTABLE, "login_token_expired"),

    /**
     * Generic contact admin response.
     */
    generic_contact_admin(FORBIDDEN),

    /**
     * Device not registered response.
     */
    device_not_registered(NOT_ACCEPTABLE, "device_not_registered"),

    /**
     * No master password response.
     */
    no_master_password(UNAUTHORIZED),

    /**
     * No backup key response.
     */
    no_backup_key(FORBIDDEN, "no_backup_data_key"),

    /**
     * Account recovery restricted response.
     */
    account_recovery_restricted(FORBIDDEN, "account_recovery_restricted_message"),

    /**
     * Reset cache invalid account UID response.
     */
    reset_cache_invalid_account_uid(FORBIDDEN, "email_change_warning"),

    /**
     * Exceeded license seats response.
     */
    exceeded_license_seats(FORBIDDEN),

    /**
     * Too many objects specified response.
     */
    too_many_objects_specified(BAD_REQUEST),

    /**
     * Two-factor payment required response.
     */
    twofa_payment_required(FORBIDDEN),

    /**
     * Generic please contact response.
     */
    generic_please_contact(FORBIDDEN),

    /**
     * Duplicate record type name response.
     */
    duplicate_record_type_name(CONFLICT),

    /**
     * Duo deny response.
     */
    duo_deny(FORBIDDEN),

    /**
     * Two factor only one of type response.
     */
    two_factor_ony_one_of_type(FORBIDDEN),

    /**
     * Security key limit reached response.
     */
    security_key_limit_reached(FORBIDDEN),

    /**
     * Feature not supported response.
     */
    feature_not_supported(FORBIDDEN),

    /**
     * Unsupported channel response.
     */
    unsupported_channel(FORBIDDEN, "two_factor_unsupported_channel"),

    /**
     * Redirect response.
     */
    redirect(TEMPORARY_REDIRECT),

    /**
     * File max file capacity response.
     */
    file_max_file_capacity(FORBIDDEN, "file_max_file_capacity", "maximum_file_storage_reached"),

    /**
     * Record link not shareable response.
     */
    record_link_not_shareable(FORBIDDEN),

    /**
     * Paid feature response.
     */
    paid_feature(FORBIDDEN),

    /**
     * Ends the constant list; new constants go above this line.
     */
    ;
    private final Status status;
    private final String translationKey;
    private final String code;

    /**
     * Used by the upper-case constants. They get BAD_REQUEST, and their upper-case name serves as
     * both key and code.
     */
    ResponseCode() {
        this(BAD_REQUEST, null, null);
    }

    ResponseCode(Status status) {
        this(status, null, null);
    }

    ResponseCode(Status status, String translationKey) {
        this(status, translationKey, null);
    }

    /**
     * Only not_allowed_to_share_to_group and file_max_file_capacity pass a code. For example, the
     * first reports "not_allowed_to_share" from getCode.
     */
    ResponseCode(Status status, String translationKey, String code) {
        this.status = status;
        // name() is already set when this runs, so the default can be taken here.
        this.translationKey = translationKey == null ? this.name() : translationKey;
        this.code = code == null ? this.name() : code;
    }

    public Status getStatus() {
        return status;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Equals name() except for the two constants given an explicit code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Same lookup the exception classes do. The key is never null.
     */
    public String getMessage(Locale locale) {
        return TranslationBean.translate(translationKey, locale);
    }
}
