/*
 * Holds shared SAML constants: HTTP parameter names, XML namespaces, session attribute keys,
 * result codes, user-facing error texts and a prebuilt map of error-page parameters;
 * SamlStatusCodeInfo uses RESPONSE_NOT_SIGNED and INVALID_USER_SESSION as keys in its status map.
 */
package com.veltalix.automator.util.saml;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Saml2MessageConstants {
    /**
     * SamlStatusCodeInfo uses this text both as a map key and as the displayed message, so
     * changing it changes both.
     */
    public static final String INVALID_USER_SESSION = "Invalid user session";
    
    public static final String RESPONSE_SIGNED = "responseSigned";
	public static final String RESPONSE_NOT_SIGNED = "response_not_signed";
    public static final String INVALID_SIGNING_KEY = "invalid_signing_key";
    
	public static final String SAMLNameID = "SAML.NameID";
	public static final String SAMLSessionIndex = "SAML.SessionIndex";
	
    public static final String DEVICE_APPROVAL_REQUIRED = "DeviceApprovalRequired";
    
    /**
     * The standard XML Digital Signature namespace; the next line is the SAML 2.0 metadata
     * namespace.
     */
    public final static String SAML_DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	public final static String SAML_MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

	/**
	 * These are the request parameter names defined by the SAML HTTP bindings, so their spelling
	 * must match exactly.
	 */
	public final static String SAML_RELAY_STATE = "RelayState";
	public final static String SAML_REQUEST = "SAMLRequest";
	public final static String SAML_RESPONSE = "SAMLResponse";
	public final static String SAML_SIGNATURE_ALGORITHM = "SigAlg";
	public final static String SAML_SIGNATURE = "Signature";

	/**
	 * Two minutes; it is not final, so any code can reassign it at runtime.
	 */
	public static int SAML_LIFETIME_IN_SECONDS = 120;
	
	/**
	 * A compile-time constant is copied into each class that reads it, so changing it means
	 * rebuilding those classes too.
	 */
	public final static boolean USE_SAML_SIGNATURE_VALIDATION = false;
	
	/**
	 * The ERROR_PARAMS keys are constant strings, so they are already set here even though they
	 * are declared below; the message and instruction texts are separate literals equal to the
	 * generic constants below, so editing one does not change the other.
	 */
	public final static Map<String, Object> ERROR_RESPONSE_PARAMS = new HashMap<String, Object>()
        {{
			put("doClose", false);
			put(ERROR_PARAMS_ERROR, true);
			put(ERROR_PARAMS_ERROR_MESSAGE, "An error occurred during login or logout");
			put(ERROR_PARAMS_USER_INSTRUCTIONS, "Please forward the above message to your network administrator.");
			// Stores the JSON text {"error":true} as a String, not as a JSONObject.
			put("token", (new JSONObject()).put("error", true).toString() );
        }};
	
	
	public final static String ERROR_PARAMS_ERROR = "error";
	public final static String ERROR_PARAMS_ERROR_MESSAGE = "errorMessage";
	public final static String ERROR_PARAMS_USER_INSTRUCTIONS = "userInstructions";
	
	public final static String SAML_GENERIC_ERROR_MESSAGE = "An error occurred during login or logout";
	public final static String SAML_GENERIC_USER_INSTRUCTIONS = "Please forward the above message to your network administrator.";
	
	public final static String SAML_FAILURE_USER_INSTRUCTIONS = "Please forward the above message to your network administrator."; 
	public final static String SAML_NO_RESPONSE_USER_INSTRUCTIONS = "Please forward the above message to your network administrator."; 
	
	public final static String SAML_GENERIC_LOCAL_KEEPER_ADMIN_INSTRUCTIONS = "Please ask your local Keeper administrator to check into this problem.";
	/**
	 * These three point to the text above, so changing it changes all of them.
	 */
	public final static String SAML_CANT_DECRYPT_USER_DATA_USER_INSTRUCTIONS = SAML_GENERIC_LOCAL_KEEPER_ADMIN_INSTRUCTIONS;
	public final static String SAML_USER_DOESNT_EXIST_USER_INSTRUCTIONS = SAML_GENERIC_LOCAL_KEEPER_ADMIN_INSTRUCTIONS;
	public final static String SAML_CANT_COMMIT_PASSWORD_USER_INSTRUCTIONS = SAML_GENERIC_LOCAL_KEEPER_ADMIN_INSTRUCTIONS;
	
	public final static String SAML_NO_RESPONSE_ERROR_MESSAGE = "The IdP did not send a SAML Response as expected.";
	public final static String SAML_CANT_PARSE_ERROR_MESSAGE = "We are unable to parse the SAML Response from the IDP: ";
	public final static String SAML_CANT_PARSE_USER_INSTRUCTIONS = "Please ask your network administrator to look at the messages in the SSO Connect SAML debugger.";
	public final static String SAML_NOT_VALIDATED_USER_INSTRUCTIONS = "Please correct the error or forward this message to your network administrator.";
	public final static String SAML_NO_EMAIL_ADDRESS_USER_INSTRUCTIONS = "Please ask your network administrator to update the IdP SSO configuration.";
	public final static String SAML_INVALID_USER_SESSION_USER_INSTRUCTIONS = "Please try again or ask your network administrator to look into the problem.";
	
}
