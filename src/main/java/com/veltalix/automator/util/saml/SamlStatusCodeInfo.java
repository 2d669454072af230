package com.veltalix.automator.util.saml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;
import org.keycloak.saml.common.constants.JBossSAMLURIConstants;

/*
 * The class is intended to provide a means to get messages suitable for a user interface
 * from a SAML response.
 * 
 * JSONObjects describe SAML status
 * 
 */


public class SamlStatusCodeInfo {


	public final static boolean INTERNAL_TESTING = false; 
	
	public final static String MESSAGE = "message";
	public final static String RESULT_CODE = "result_code";

	public final static String NO_STATUS_CODE = "no_saml_status";
	public final static String NO_STATUS_MESSAGE = "The caller did not provide a response status";

	public final static String SUCCESS_RESULT_CODE = "saml_success";
	/**
	 * Used alone when the unknown code is blank. A non-blank unknown code is echoed without this
	 * prefix.
	 */
	public final static String UNKNOWN_STATUS_PREFIX = "unknown_SAML_status_code_";
	
	/**
	 * One shared instance is returned for every null status.
	 */
	public final static JSONObject MISSING_STATUS = (new JSONObject())
	.put(RESULT_CODE, NO_STATUS_CODE)
	.put(MESSAGE, NO_STATUS_MESSAGE);

	/**
	 * Keys are SAML status code URIs, plus two local keys (RESPONSE_NOT_SIGNED,
	 * INVALID_USER_SESSION) so checks made here are reported through the same lookup. Values are
	 * handed out as is, so changing a returned object changes it for every later caller.
	 */
	public final static Map< String, JSONObject > STATUS_CODE_MESSAGES = new HashMap< String, JSONObject >() {
		// The anonymous HashMap subclass is Serializable.
		private static final long serialVersionUID = 1L;
		{

			put(JBossSAMLURIConstants.STATUS_AUTHNFAILED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_authorization_failed")
					.put(MESSAGE, "SSO login was not successful"));

			put(JBossSAMLURIConstants.STATUS_INVALID_ATTRNAMEVAL.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_invalid_attr_name_value")
					.put(MESSAGE, "SSO request failed: the IDP did not recognize part of the message from Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_INVALID_NAMEIDPOLICY.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_invalid_nameid_policy")
					.put(MESSAGE, "SSO request failed: the IDP does not accept the name identifier policy used by Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_NOAUTHN_CTX.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_no_authn_context")
					.put(MESSAGE, "SSO request failed: The IDP is unable to to accommodate the authentication context provided by Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_NO_AVAILABLE_IDP.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_no_available_idp")
					.put(MESSAGE, "SSO request failed: None of the IDPs requested by Keeper SSO Connect are available"));

			put(JBossSAMLURIConstants.STATUS_NO_PASSIVE.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_no_passive")
					.put(MESSAGE, "SSO login failed: The IDP can not or will not authenticate the user in passive mode"));

			put(JBossSAMLURIConstants.STATUS_NO_SUPPORTED_IDP.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_no_supported_idp")
					.put(MESSAGE, "SSO request failed: None of the IDPs requested by Keeper SSO Connect are supported"));

			put(JBossSAMLURIConstants.STATUS_PARTIAL_LOGOUT.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_partial_logout")
					.put(MESSAGE, "SSO logout error: The user is partially logged out but the IDP is unable to completely logout the user from all sessions"));

			put(JBossSAMLURIConstants.STATUS_PROXYCOUNT_EXCEEDED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_proxy_count_exceeded")
					.put(MESSAGE, "SSO login failed: The IDP cannot authenticate the user and is unable to forward the request to another processor"));

			put(JBossSAMLURIConstants.STATUS_REQUEST_DENIED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_request_denied")
					.put(MESSAGE, "SSO request failed: The IDP refused to authenticate the user for its own reasons"));

			put(JBossSAMLURIConstants.STATUS_REQUEST_UNSUPPORTED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_request_unsupported")
					.put(MESSAGE, "SSO request failed: The IDP does not know how to respond to the request from Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_REQUEST_VERSION_DEPRECATED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_request_version_deprecated")
					.put(MESSAGE, "SSO request failed: The IDP does not know how to process requests using the protocol version requested by Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_REQUEST_VERSION_2HIGH.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_request_version_too_high")
					.put(MESSAGE, "SSO request failed: The SAML protocol used in the Keeper SSO Connect request is too new for this IDP"));

			put(JBossSAMLURIConstants.STATUS_REQUEST_VERSION_2LOW.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_request_version_too_low")
					.put(MESSAGE, "SSO request failed: The SAML protocol used in the Keeper SSO Connect request is too old for this IDP"));

			put(JBossSAMLURIConstants.STATUS_REQUESTOR.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_requester_error")
					.put(MESSAGE, "SSO request failed: The SAML request sent by Keeper SSO Connect was not formatted or constructed properly"));

			put(JBossSAMLURIConstants.STATUS_RESOURCE_NOT_RECOGNIZED.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_resource_not_recognized")
					.put(MESSAGE, "SSO request failed: The SAML request sent by Keeper SSO Connect referenced an unknown resource"));

			put(JBossSAMLURIConstants.STATUS_RESPONDER.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_responder_error")
					.put(MESSAGE, "SSO request failed: The IDP contacted by Keeper SSO Connect encountered an internal error.  Please check the IDP logs."));

			// The only map entry whose result code isSuccessResultCode accepts.
			put(JBossSAMLURIConstants.STATUS_SUCCESS.get(),
					(new JSONObject())
					.put(RESULT_CODE, SUCCESS_RESULT_CODE)
					.put(MESSAGE, "SSO login or logout succeeded"));

			put(JBossSAMLURIConstants.STATUS_2MANY_RESPONSES.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_too_many_responses")
					.put(MESSAGE, "SSO request failed: The IDP does not know how to construct a response message with so many response parts"));

			put(JBossSAMLURIConstants.STATUS_UNKNOWN_ATTR_PROFILE.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_unknown_attr_profile")
					.put(MESSAGE, "SSO request failed: The IDP does not understand part of an attribute profile sent by Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_UNKNOWN_PRINCIPAL.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_unknown_principal")
					.put(MESSAGE, "SSO request failed: The IDP does not recognize the principal in the request from Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_UNSUPPORTED_BINDING.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_unsupported_binding")
					.put(MESSAGE, "SSO request failed: The IDP does not support the protocol binding used in the request from Keeper SSO Connect"));

			put(JBossSAMLURIConstants.STATUS_VERSION_MISMATCH.get(),
					(new JSONObject())
					.put(RESULT_CODE, "saml_version_mismatch")
					.put(MESSAGE, "SSO request failed: The version of the request message sent by Keeper SSO Connect did not match the expected version"));

			// The same string is key and result code, so getResultCode(RESPONSE_NOT_SIGNED)
			// returns its own input.
			put(Saml2MessageConstants.RESPONSE_NOT_SIGNED,
					(new JSONObject())
					.put(RESULT_CODE, Saml2MessageConstants.RESPONSE_NOT_SIGNED )
					.put(MESSAGE, "All SAML Responses must be signed by the IDP"));

			// Keyed by the message text itself, with result code "invalid_user_session".
			put(Saml2MessageConstants.INVALID_USER_SESSION,
					(new JSONObject())
					.put(RESULT_CODE, "invalid_user_session")
					.put(MESSAGE, Saml2MessageConstants.INVALID_USER_SESSION ));

		}
	};


	/**
	 * Package-private and empty, since every member is static.
	 */
	SamlStatusCodeInfo() {
	}

	/**
	 * resultCode must be non-null, or equals throws. A missing status (no_saml_status) counts as
	 * success, along with saml_success.
	 */
	public static boolean isSuccessResultCode(String resultCode) {
		return ( resultCode.equals(SUCCESS_RESULT_CODE)  || resultCode.equals(NO_STATUS_CODE));
	}


	//
	// Public Methods
	//

	/**
	 * Get the status message to display in the app
	 * For example:<br>
	 * 		<ul>
	 * 			<li>STATUS_AUTHNFAILED returns</li> 
	 * 				<ul>
	 * 					<li>"SSO login was not successful"</li>
	 * 				</ul>
	 * 			<li>STATUS_INVALID_NAMEIDPOLICY returns</li> 
	 * 				<ul>
	 * 					<li>"SSO request failed: the IDP does not accept the name identifier policy used by Keeper SSO Connect"</li>
	 * 				</ul>
	 * 		</ul>
	 * 
	 * @param statusCodeUri The status string sent by the IDP
	 * @return The message for displaying in the app from the above statuses
	 */
    public static String getMessage(String statusCodeUri) {
    	return getStatus(statusCodeUri).getString(MESSAGE);
    }
    
	/**
	 * Get the status result code for checking in the app
	 * For example:<br>
	 * 		<ul>
	 * 			<li>STATUS_AUTHNFAILED returns</li> 
	 * 				<ul>
	 * 					<li>"saml_authorization_failed"</li>
	 * 				</ul>
	 * 			<li>STATUS_INVALID_NAMEIDPOLICY returns</li> 
	 * 				<ul>
	 * 					<li>"saml_invalid_nameid_policy"</li>
	 * 				</ul>
	 * 		</ul>
	 * 
	 * @param statusCodeUri The status string sent by the IDP
	 * @return The result code to check in the app from the above statuses
	 */
    public static String getResultCode(String statusCodeUri) {
    	// For an unknown non-blank URI the input itself comes back.
    	return getStatus(statusCodeUri).getString(RESULT_CODE);
    }
    
    /**
     * Get the result code and status together
     * 
     * @param statusCodeUri the status string sent by the IDP
     * @return Result structure containing the message and code:
     * 			<ul>
	 * 		 		<li>Examples for message</li>
	 * 				<ul>
	 * 					<li>STATUS_AUTHNFAILED returns "SSO login was not successful"</li> 
	 * 					<li>STATUS_INVALID_NAMEIDPOLICY returns:</li> <ul><li>"SSO request failed: the IDP does not accept the name identifier policy used by Keeper SSO Connect"</li></ul>
	 * 				</ul>
	 * 			</ul>
	 * 			<ul>
	 * 				<li>Examples for resultCode</li>
	 * 				<ul>
	 * 					<li>STATUS_AUTHNFAILED returns "saml_authorization_failed"</li>
	 * 					<li>STATUS_INVALID_NAMEIDPOLICY returns "saml_invalid_nameid_policy"</li>
	 * 				</ul>
	 * 			</ul>
     */
    public static JSONObject getStatus(String statusCodeUri) {
    	// Null gives the shared MISSING_STATUS, and a known key gives its map entry. Anything else
    	// gets a new object built from the input, so the result is never null and always has
    	// MESSAGE and RESULT_CODE.
    	if (statusCodeUri == null ) return getMissingStatusResponse();
    	JSONObject info = STATUS_CODE_MESSAGES.get(statusCodeUri);
    	if (info == null) {
    		return getUnknownStatusResponse(statusCodeUri);
    	}
    	return info;
    }
    
    /*
     * A convenience method for testing 
     * Randomly returns a result structure from the above statuses or 
     * returns a "fake" status formatted from the input
     */
    public static JSONObject getRandomStatus() {
    	// A new unseeded Random per call, so results are not repeatable.
    	Random generator = new Random();
    	Collection<JSONObject> values = STATUS_CODE_MESSAGES.values();
    	// There are two extra slots beyond the map entries. With 10 entries, max is 12: rand 10
    	// gives the missing status, 11 the unknown one, and 0 to 9 pick an entry. Each outcome is
    	// equally likely.
    	int max = values.size() + 2;
		int rand = generator.nextInt(max);
		if (rand == (max - 2)) {
			return getMissingStatusResponse();
		} else if (rand == (max - 1)) {  // test unknown status
			return getUnknownStatusResponse("fake:uri:for:testing:status");
		}
		// HashMap order is unspecified, so which entry an index picks can vary between runs.
		List< JSONObject > valuesList = new ArrayList< JSONObject >(values);
		// rand is below values.size() here, so the index is in range.
		return valuesList.get(rand);
    }
    
    public static JSONObject getMissingStatusResponse() {
		return MISSING_STATUS;
    }
    
    public static JSONObject getUnknownStatusResponse(String statusCodeUri) {
    	// Blank input such as "" or "   " gets the bare prefix "unknown_SAML_status_code_" in both
    	// fields.
    	if (StringUtil.isBlank(statusCodeUri)) {
    		return (new JSONObject()).put(MESSAGE, UNKNOWN_STATUS_PREFIX ).put(RESULT_CODE, UNKNOWN_STATUS_PREFIX);
    	}
		// The unknown code is echoed as both message and result code, e.g. "abc" gives
		// {message:"abc", result_code:"abc"}.
		return (new JSONObject()).put(MESSAGE, statusCodeUri).put(RESULT_CODE, statusCodeUri);
    }
	
}
